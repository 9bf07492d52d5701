package com.dalvavio.mobilecontrol.server.device;

import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.license.LicenseList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Stateful bean with an extended persistence context: loaded entities stay managed across calls
 * until destroy(). The class default is NOT_SUPPORTED, so only the REQUIRES_NEW methods run in a
 * transaction. Calls from one method of this class to another go straight to the instance, so the
 * callee's transaction attribute is not applied.
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class DeviceGateway implements Serializable {

	private static final long serialVersionUID = -2796403334185028474L;

	@Inject
	private Logger logger;

	@Inject
	private LicenseList licenseList;

	@Inject
	private ComplianceCheckerBean complianceCheckerBean;

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	@PersistenceContext(type = PersistenceContextType.EXTENDED)
	private EntityManager em;

	@EJB
	private DeviceList deviceList;

	public Device find(final Long id, final Long customerId) {
		// Detaches everything in the extended context first, so the query reads current database
		// state instead of returning cached instances. getSingleResult throws NoResultException
		// when the id does not belong to customerId.
		em.clear();
		final TypedQuery<Device> tq = em.createNamedQuery("Device.get", Device.class);
		tq.setParameter("param1", id);
		tq.setParameter("param2", customerId);
		return tq.getSingleResult();
	}

	/**
	 * helper method
	 * @param id - the device id
	 * @param customerId - the customer id
	 * @return the Device object
	 */
	private Device findWithoutClear(final Long id, final Long customerId) {
		// Unlike find(), this keeps the extended context as it is, so entities the caller is still
		// working with stay managed.
		final TypedQuery<Device> tq = em.createNamedQuery("Device.get", Device.class);
		tq.setParameter("param1", id);
		tq.setParameter("param2", customerId);
		return tq.getSingleResult();
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void delete(final Device device, final String modifier) {
		// refresh requires a managed device and reloads it, so the user and transition checks
		// below see database state.
		em.refresh(device);
		//If the user has no other device and no VPP registration then remove the user
		final String ldapMode = device.getDeviceGroup().getCustomer().getPropertyValue("general.usermanagement.mode");
		if ("external".equals(ldapMode) && device.getUser() != null) {
			final User user = device.getUser();
			// The device being deleted is still in user.getDevices(), so a size of 1 means this is
			// the user's last device.
			if (user.getDevices().size() <= 1 && device.getUser().getAppleVppUser() == null) {
				user.setUpdatedBy(modifier);
				em.remove(user);
			}
			user.setUpdatedBy(modifier);
			user.getDevices().remove(device);
		}
		if (device.getTransitions() != null) {
			for (final Transition t : device.getTransitions()) {
				// Transitions tied to a task bundle task are kept; all others of the device are
				// removed.
				if (t.getAssociatedTaskBundleTask() != null)
					continue;
				t.setUpdatedBy(modifier);
				em.remove(t);
			}
		}

		device.setUpdatedBy(modifier);
		// The DeletedDevice record is built and persisted while the device still exists; the
		// device itself is removed last.
		final DeletedDevice deletedDevice = new DeletedDevice(device);
		em.persist(deletedDevice);

		// delete reference to device in Apple DEP backend
		final TypedQuery<AppleDepDevice> tqDepDevice = em.createNamedQuery("AppleDepDevice.selectByDeviceId",
				AppleDepDevice.class);
		tqDepDevice.setParameter("param1", device.getDeviceId());

		try {
			// No DEP entry is normal for devices not enrolled through DEP. More than one entry
			// raises NonUniqueResultException, which is not caught.
			final AppleDepDevice depDevice = tqDepDevice.getSingleResult();
			logger.debug("remove relation from " + device + " to " + depDevice);
			depDevice.setDevice(null);
		} catch (final NoResultException e) {
		}

		em.remove(device);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteDevices(final List<Long> deviceIds, final Long customerId, final String modifier) {
		// Do not catch any exception here. The interceptor will check the throwable and create the right response.
		final List<Device> devices = deviceList.listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
		// delete() is invoked directly, so its REQUIRES_NEW is not applied and every deletion runs
		// in this method's transaction. Only devices returned for customerId are deleted.
		for (final Device device : devices) {
			delete(device, modifier);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void changeDeviceGroup(final List<Long> deviceIds, final Long deviceGroupId, final Long customerId, final String modifier)
			throws OperationFailedException {
		DeviceGroup tmpDeviceGroup = null;
		// FIXME use TypedQuery
		tmpDeviceGroup = em.getReference(DeviceGroup.class, deviceGroupId);
		// Reading the customer loads the referenced group, so an unknown id fails here. The
		// customer comparison stops a group of another customer being assigned.
		if (!tmpDeviceGroup.getCustomer().getCustomerId().equals(customerId)) {
			throw new SecurityException("cannot load devicegroup for foreign customer id");
		}
		final List<Device> devices = deviceList.listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
		for (final Device device : devices) {
			device.setDeviceGroup(tmpDeviceGroup);
			device.setUpdatedBy(modifier);
			logger.info("mandatory device information has changed - performing compliance check");
			// A changed group can change compliance, so the check runs per device after the
			// change.
			complianceCheckerBean.checkDeviceCompliance(device);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void changeNacState(final List<Long> deviceIds, final NACState nacState, final Long customerId, final String modifier)
			throws OperationFailedException {
		final List<Device> devices = deviceList.listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
		for (final Device device : devices) {
			device.setNacState(nacState);
			device.setUpdatedBy(modifier);
			logger.info("mandatory device information has changed - performing compliance check");
			complianceCheckerBean.checkDeviceCompliance(device);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void changeEasState(final List<Long> deviceIds, final EASState easState, final Long customerId, final String modifier)
			throws OperationFailedException {
		final List<Device> devices = deviceList.listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
		for (final Device device : devices) {
			device.setEasState(easState);
			device.setUpdatedBy(modifier);
			logger.info("mandatory device information has changed - performing compliance check");
			complianceCheckerBean.checkDeviceCompliance(device);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void changeSmeState(final List<Long> deviceIds, final SMEState smeState, final Long customerId, final String modifier)
			throws OperationFailedException {
		final List<Device> devices = deviceList.listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
		for (final Device device : devices) {
			device.setSmeState(smeState);
			device.setUpdatedBy(modifier);
			logger.info("mandatory device information has changed - performing compliance check");
			complianceCheckerBean.checkDeviceCompliance(device);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<InstalledProfile> getListOfUniqueInstalledProfilesByDevices(final List<Long> deviceIds, final Long customerId) {
		final List<Device> devices = deviceList.listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
		// 0.75 is default Load factor (@see java/util/HashMap.java)
		// we expect that more than 75% of devices have 50 or less different profiles
		final Map<String, InstalledProfile> union = new HashMap<>((int) ((devices.size() * 50) / 0.75));
		for (final Device device : devices) {
			for (final InstalledProfile profile : device.getInstalledProfiles()) {
				// store profile unique for name, version, identifier
				union.put(profile.getName() + profile.getVersion() + profile.getIdentifier(), profile);
			}
		}

		final List<InstalledProfile> installedProfiles = new ArrayList<>();
		// The result follows HashMap iteration order, so it is not sorted and may vary between
		// calls.
		for (String key : union.keySet()) {
			installedProfiles.add(union.get(key));
		}
		return installedProfiles;
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<InstalledProfile> getListOfUniqueInstalledProfilesByDeviceGroups(final List<Long> deviceGroupIds, final Long customerId, final OsPlatform platform) {
		final List<Long> deviceIds = new ArrayList<>();

		final List<InstalledProfile> installedProfiles = new ArrayList<>();

		for (final Long deviceGroupId : deviceGroupIds) {
			// Every group id must exist and platform must be non-null; em.find returns null for an
			// unknown id.
			final DeviceGroup deviceGroup = em.find(DeviceGroup.class, deviceGroupId);
			for (final Device device : deviceGroup.getDevices()) {
				if (platform.equals(device.getOs().getPlatform())) {
					deviceIds.add(device.getDeviceId());
				}
			}
		}

		// With no matching device the empty list is returned and the device query is skipped.
		if(deviceIds.isEmpty()) {
			return installedProfiles;
		}
		final List<Device> devices = deviceList.listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
		// 0.75 is default Load factor (@see java/util/HashMap.java)
		// we expect that more than 75% of devices have 50 or less different profiles
		final Map<String, InstalledProfile> union = new HashMap<>((int) ((devices.size() * 50) / 0.75));
		for (final Device device : devices) {
			final Device tmpDev = em.find(Device.class, device.getDeviceId());
			for (final InstalledProfile profile : tmpDev.getInstalledProfiles()) {
				// store profile unique for name, version, identifier
				union.put(profile.getName() + profile.getVersion() + profile.getIdentifier(), profile);
			}
		}

		for (final String key : union.keySet()) {
			installedProfiles.add(union.get(key));
		}
		return installedProfiles;
	}

	// Must run before the device is persisted or merged, so that the device points to a managed
	// user or to none.
	void assignUser(final Device device, final String modifier) {
		final Customer customer = em.find(Customer.class, device.getDeviceGroup().getCustomer().getCustomerId());
		//Remove external users that have neither devices nor a VPP registration
		if (device.getUser() == null && "external".equals(CustomerUtils.getUserManagementMode(customer))) {
			final TypedQuery<ExternalUser> tq = em.createNamedQuery("ExternalUser.selectAllWithOutDevices", ExternalUser.class);
			tq.setParameter("param1", customer.getCustomerId());
			final List<ExternalUser> externalUsers = tq.getResultList();
			for (final ExternalUser user : externalUsers) {
				if (user.getAppleVppUser() == null) {
					logger.info(user + " has no more device and no more vpp registration, removing data base entry");
					user.setUpdatedBy(modifier);
					em.remove(user);
				}

			}

		} else if (device.getUser() != null && device.getUser().getUserId() == null && "external".equals(CustomerUtils.getUserManagementMode(customer))) {
			// this is a temporary "user" that was generated from LDAp needs to be replaced by an already existing user...

			final ExternalUser extUser = (ExternalUser) device.getUser();
			// Cleared first, so if the lookup throws, the device is not left pointing at the
			// unsaved user.
			device.setUser(null);
			final TypedQuery<ExternalUser> tq = em.createNamedQuery("ExternalUser.getByGuid", ExternalUser.class);
			tq.setParameter("param1", extUser.getGuid());
			tq.setParameter("param2", customer.getCustomerId());
			final List<ExternalUser> matchingDbUsers = tq.getResultList();
			// The guid is the key for external users: exactly one match is updated from the
			// directory data and reused.
			if (matchingDbUsers.size() == 1) {
				// only one user matching overwrite the existing fields...
				final ExternalUser dbUser = matchingDbUsers.get(0);
				dbUser.setDistinguishedName(extUser.getDistinguishedName());
				dbUser.setUserName(extUser.getUserName());
				dbUser.setDisplayName(extUser.getDisplayName());
				dbUser.setEmail(extUser.getEmail());
				dbUser.setFirstName(extUser.getFirstName());
				dbUser.setLastName(extUser.getLastName());
				dbUser.setUpdatedBy(modifier);
				device.setUser(dbUser);
			} else if (matchingDbUsers.isEmpty()) {
				// no user exists yet - create one
				extUser.setCustomer(customer);
				extUser.setInsertedBy(modifier);
				em.persist(extUser);
				device.setUpdatedBy(modifier);
				device.setUser(extUser);
			} else {
				// more than one user exists that matches the guid and the customer - that should not be the case
				throw new NonUniqueResultException("found more than one external user with guid \"" + extUser.getGuid() + "\" and customer id "
						+ customer.getCustomerId());
			}
		} else if (device.getUser() != null && "internal".equals(CustomerUtils.getUserManagementMode(customer))) {
			// this is an internal user so setting the "ref" to the proper (persistent) reference to the user...
			final Long userId = device.getUser().getUserId();
			try {
				device.setUpdatedBy(modifier);
				final User referenceUser = em.getReference(InternalUser.class, userId);
				// If the internal user is gone, the device is saved without a user rather than
				// failing.
				referenceUser.getUserId(); // throws an exception if no entity was loaded by getRefence()
				device.setUser(referenceUser);
			} catch (final EntityNotFoundException e) {
				logger.error("could not find internal user with id " + userId);
				device.setUpdatedBy(modifier);
				device.setUser(null);
			}
		}
	}

	public void checkSaveAllowed(final Device device) throws NoMoreDevicesAllowedException {
		final Customer customer = em.find(Customer.class, device.getDeviceGroup().getCustomer().getCustomerId());
		checkSaveAllowed(device, CustomerUtils.getUserManagementMode(customer));
	}

	public void checkSaveAllowed(final Device device, final String userManagmentMode) throws NoMoreDevicesAllowedException {
		final long customerId = device.getDeviceGroup().getCustomer().getCustomerId();
		final long licUsed = licenseList.countUsedLicenses();
		final long licCuUsed = licenseList.countUsedLicenses(Long.valueOf(customerId));
		final Long licMax = mdmSystemConfiguration.getTransitionsUser();
		Long licCuMax = device.getDeviceGroup().getCustomer().getSmcLicenses();
		boolean increasing = false;

		Device oldDevice = null;
		// A customer without an SMC license count is treated as unlimited.
		if (licCuMax == null) {
			licCuMax = Long.MAX_VALUE;
		}

		// No system license configured, or a customer already over its limit, rejects every save.
		if (licMax == null || licCuMax < licCuUsed) {
			throw new NoMoreDevicesAllowedException("No more devices allowed, license is invalid");
		}

		// Licenses are counted per user, not per device, so at the limit only a save that adds a
		// counted user or an unassigned device is refused. Below both limits every save is
		// allowed.
		if (licUsed >= licMax || licCuUsed >= licCuMax) {
			// license limit has been reached or reached max for customer
			long newUserDeviceCount = 0;
			long oldUserDeviceCount = 0;

			if(device.getDeviceId() != null) {
				// Throws NoResultException when the stored device does not belong to this
				// customer.
				oldDevice = findWithoutClear(device.getDeviceId(), customerId);
				if (oldDevice.getUser() != null) {
					final TypedQuery<Number> tqOldCount = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
					tqOldCount.setParameter("customerId", oldDevice.getDeviceGroup().getCustomer().getCustomerId());
					tqOldCount.setParameter("userId", oldDevice.getUser().getUserId());
					oldUserDeviceCount = tqOldCount.getSingleResult().intValue();
				}
			}

			if(device.getDeviceId() == null && device.getUser() == null) {
				// new device: adding device will increase usage
				increasing = true;
			} else if (device.getDeviceId() == null && device.getUser() != null && "internal".equals(userManagmentMode)) {
				// new device for internal user
				final TypedQuery<Number> tqNewUserCount = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
				tqNewUserCount.setParameter("customerId", device.getDeviceGroup().getCustomer().getCustomerId());
				tqNewUserCount.setParameter("userId", device.getUser().getUserId());
				// Example at the limit: an internal user who already has 2 devices can register a
				// third without using another license.
				if (tqNewUserCount.getSingleResult().intValue() == 0) {
					// internal user does not have any device, so new registration will increase usage
					increasing = true;
				}
			} else if (device.getDeviceId() == null && device.getUser() != null && "external".equals(userManagmentMode)) {
				// new device for external user
				final TypedQuery<ExternalUser> tqExternalUser = em.createNamedQuery("ExternalUser.getByGuid", ExternalUser.class);
				tqExternalUser.setParameter("param1", ((ExternalUser) device.getUser()).getGuid());
				tqExternalUser.setParameter("param2", device.getDeviceGroup().getCustomer().getCustomerId());
				final List<ExternalUser> matchingDbUsers = tqExternalUser.getResultList();
				if (!matchingDbUsers.isEmpty()) {
					// user does exist already
					// (if this is false then a new user needs to be added)

					final TypedQuery<Number> tqq = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
					tqq.setParameter("customerId", device.getDeviceGroup().getCustomer().getCustomerId());
					tqq.setParameter("userId", matchingDbUsers.get(0).getUserId());
					if (tqq.getSingleResult().intValue() == 0) {
						// external user does not have any device, so new registration will increase usage
						increasing = true;
					}
				} else if (matchingDbUsers.isEmpty()) {
					// new device for external user
					increasing = true;
				}
			} else if (device.getDeviceId() != null && device.getUser() == null && oldDevice.getUser() != null) {
					// If the old user keeps other devices, that user still counts, and the now
					// unassigned device counts as well. With only this device, the license just
					// moves and usage stays the same.
					if(oldUserDeviceCount > 1) {
						// removing user relation from saved device will increase usage
						increasing = true;
					}
			} else if (device.getDeviceId() != null && device.getUser() != null && oldDevice.getUser() != null &&
					oldUserDeviceCount > 1 && "external".equals(userManagmentMode) && !((ExternalUser) device.getUser()).getGuid().equals(((ExternalUser) oldDevice.getUser()).getGuid())) {
				// external user changed
				if (device.getUser().getUserId() != null) { // the new user already exists in the db (user id set)
						// check if there are devices assigned to the new user
						final TypedQuery<Number> tqExternalNumber = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
						tqExternalNumber.setParameter("customerId", device.getDeviceGroup().getCustomer().getCustomerId());
						tqExternalNumber.setParameter("userId", device.getUser().getUserId());
						newUserDeviceCount = tqExternalNumber.getSingleResult().intValue();
				} // else not in db, so no registrations are assigned to the new user
				if (newUserDeviceCount == 0) { // new user doesn't have registrations, so using a new user will increase usage
					increasing = true;
				}
			} else if (device.getDeviceId() != null && device.getUser() != null && oldDevice.getUser() != null &&
					oldUserDeviceCount > 1 && "internal".equals(userManagmentMode) && !device.getUser().getUserId().equals(oldDevice.getUser().getUserId())) {
				// internal user changed
				final TypedQuery<Number> tqNewUserDeviceCount = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
				tqNewUserDeviceCount.setParameter("customerId", device.getDeviceGroup().getCustomer().getCustomerId());
				tqNewUserDeviceCount.setParameter("userId", device.getUser().getUserId());
				newUserDeviceCount = tqNewUserDeviceCount.getSingleResult().intValue();
				if (newUserDeviceCount == 0) { // new user doesn't have registrations, so using a new user will increase usage
					increasing = true;
				}
			}
		}
		if(increasing) {
			throw new NoMoreDevicesAllowedException("No more devices allowed, please upgrade your server license.");
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void save(Device device, String modifier) {
		// Resolves the device's user to a managed entity before persist or merge.
		assignUser(device, modifier);

		// Read before persist/merge; an empty or missing serial number skips the duplicate check.
		final String serialNumber = device.getPropertyValue("serial number");

		if (device.getDeviceId() == null) {
			device.setInsertedBy(modifier);
			em.persist(device);
		} else {
			device.setUpdatedBy(modifier);
			em.merge(device);
		}

		// Only one device per serial number and customer stays managed: all other devices of the
		// customer with the same serial number are reset to notManaged.
		if (serialNumber != null && !serialNumber.isEmpty()) {
			final TypedQuery<Device> tq = em.createNamedQuery("Device.selectAllByPropertyAndCustomerId", Device.class);
			tq.setParameter("param1", "serial number");
			tq.setParameter("param2", serialNumber);
			tq.setParameter("param3", device.getDeviceGroup().getCustomer().getCustomerId());
			final List<Device> checkResult = tq.getResultList();
			for (final Device unmanageDevice : checkResult) {
				if (!unmanageDevice.getDeviceId().equals(device.getDeviceId())) {
					unmanageDevice.setUpdatedBy(modifier);
					DeviceUtils.resetAllDeviceData(unmanageDevice, ManagedState.notManaged);
				}
			}
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void saveImportedDevices(final List<ExternalUser> extUsers, final List<Device> devices, final Long customerId, final String modifier,
			final String userManagementMode) throws NoMoreDevicesAllowedException {
		// persist all new external users...
		if (!extUsers.isEmpty()) {
			// Users are persisted before the devices so the devices can refer to them.
			final Customer cust = em.getReference(Customer.class, customerId);
			for (final ExternalUser eU : extUsers) {
				eU.setCustomer(cust);
				eU.setInsertedBy(modifier);
				em.persist(eU);
			}
		}

		// Each device is checked just before it is saved, so devices saved earlier in the loop run
		// under the same transaction. The first device that is refused stops the loop.
		for (final Device device : devices) {
			// check if another device would be ok in terms of license validations...
			// will throw an exception if the save of this device is not allowed
			checkSaveAllowed(device, userManagementMode);
			// Called directly, so save runs in this method's transaction and not in a new one.
			save(device, modifier);
		}
	}

	public List<InstalledApp> getListInstalledAppsByDeviceAndStatus(final Long deviceId, final String status) {
		final TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_all_by_device_and_status", InstalledApp.class);
		tq.setParameter("param1", deviceId);
		tq.setParameter("param2", status);
		return tq.getResultList();
	}

	/**
	 * returns the stored value of a property of a device
	 * @param deviceId - id of the Device
	 * @param propKey - name of the property
	 * @param customerId - id of the customer (for security checks)
	 * @return the value for the given property
	 * @throws NoResultException if no value exists for the given device, customer and key
	 */
	public String getPropertyValueOfDevice(final long deviceId, final String propKey, final long customerId) {
		final TypedQuery<String> tq = em.createNamedQuery("DeviceProperty.selectValueByDeviceAndCustomerAndKey", String.class);
		tq.setParameter("deviceId", deviceId);
		tq.setParameter("propertyKey", propKey);
		tq.setParameter("customerId", customerId);
		return tq.getSingleResult();
	}

	@Remove
	public void destroy() {
		// Detaches all entities of the extended context before the container discards the bean.
		em.clear();
	}
}
