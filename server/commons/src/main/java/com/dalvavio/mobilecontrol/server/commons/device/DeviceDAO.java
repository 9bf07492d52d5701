package com.dalvavio.mobilecontrol.server.commons.device;

import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject_;
import com.dalvavio.mobilecontrol.server.commons.central.FilterAndPaginationOptions;
import com.dalvavio.mobilecontrol.server.commons.central.IntegrityItemResponseJson;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp_;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate_;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile_;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup_;
import com.dalvavio.mobilecontrol.server.commons.endpoints.BasicEndpointService;
import com.dalvavio.mobilecontrol.server.commons.endpoints.EndpointService;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.DeviceHasNoUserException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.license.LicenseDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.os.Os_;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.TimestampConstants;
import com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.UserProperty;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUserDAO;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.SetJoin;
import javax.persistence.criteria.Subquery;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;

/**
 * Stateless DAO for Device entities. The class-level NOT_SUPPORTED attribute means any method
 * without its own attribute suspends the caller's transaction and runs without one. Calls between
 * methods of this bean go through "this", not the container proxy, so the callee's transaction
 * attribute is not applied and it runs in the caller's transaction. For example, save(device,
 * modifier, true) called from saveImportedDevices joins that transaction instead of starting a new
 * one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class DeviceDAO extends AbstractDAO<Device> {

    private static final Logger LOGGER = Logger.getLogger(DeviceDAO.class);

    // This value of getDeviceCertificateExpiry selects certificates whose end date is now or
    // earlier.
    private static final String CERT_EXPIRED = "0";

    // This value selects certificates still valid that end within 30 days.
    private static final String CERT_EXPIRY_30DAYS = "30";

    // This value selects certificates still valid that end within 90 days.
    private static final String CERT_EXPIRY_90DAYS = "90";

    @Inject
    private LicenseDAO licenseDAO;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    @BasicEndpointService
    private EndpointService endpointService;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private UserDAO userDAO;

    @Inject
    private ExternalUserDAO externalUserDAO;

    @Inject
    private CloudUserDAO cloudUserDAO;

    @Inject
    private EventHistoryDAO eventHistoryDAO;

    @Inject
    @OnPremEvent
    @CentralEvent
    private Event<EventData> eventDataEvents;

    // The device is loaded through a named query that takes both the device id and the customer
    // id. The flags and collectionsToFetch name lazy parts to initialise while the transaction is
    // open, so callers can use them after it ends.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Device findDeviceAndLoadCollections(Long id, Long customerId, boolean withDeviceGroupCustomerProperties, boolean withScanDetails,
                                               boolean withAssignedManagedObjectProps, boolean withComplianceViolations,
                                               Object... collectionsToFetch) throws PersistenceOperationException, NonUniqueException, ObjectNotFoundException {

        TypedQuery<Device> tq = em.createNamedQuery("Device.get", Device.class);
        tq.setParameter("param1", id);
        tq.setParameter("param2", customerId);
        Device result = getByTypedQuery(tq, collectionsToFetch);

        if (withDeviceGroupCustomerProperties) {
            // size() forces the lazy collection to load. The device group and its customer must be
            // non-null when this flag is set.
            result.getDeviceGroup().getCustomer().getCustomerProperties().size();
        }

        // The scan details are touched only when a scan result exists.
        if (withScanDetails && result.getScanResult() != null) {
            result.getScanResult().getScanDetails().size();
        }

        if (withAssignedManagedObjectProps) {
            // Assigned objects without a managed object, or without properties, are skipped.
            for (AssignedObject assignedObject : result.getAssignedObjects()) {
                ManagedObject managedObject = assignedObject.getAssigned();
                if (managedObject != null && managedObject.getManagedObjectProperties() != null) {
                    managedObject.getManagedObjectProperties().size();
                }
            }
        }

        // A null violation collection is left as it is.
        if (withComplianceViolations && result.getComplianceViolations() != null) {
            result.getComplianceViolations().size();
        }

        return result;
    }

    /**
     * loads the device with all necessary child objects
     *
     * @param cloudEndpointId           id of the cloud endpoint which is related with the device
     * @param customerId                customer id
     * @param withDeviceGroupCustomerProperties fetch also customer which is related by device group?
     * @param withScanDetails           should the scan details be fetched?
     * @param withAssignedManagedObjectProps    should porperties of linked managed objects (by management objects) be fetched?
     * @param withComplianceViolations  should related compliance violations be fetched?
     * @param collectionsToFetch        list of collections to fetch
     * @return the device entity with all related child objects
     * @throws PersistenceOperationException if something goes wrong
     * @throws ObjectNotFoundException       if no such device was found
     * @throws NonUniqueException            for multiple objects with this id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Device findByCloudEndpointIdAndLoadCollections(String cloudEndpointId, Long customerId, boolean withDeviceGroupCustomerProperties, boolean withScanDetails,
                                                          boolean withAssignedManagedObjectProps, boolean withComplianceViolations,
                                                          Object... collectionsToFetch) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {

        // This named query takes the customer id as param1 and the endpoint id as param2, the
        // reverse order of Device.get.
        TypedQuery<Device> tq = em.createNamedQuery("Device.selectByCustomerIsAndCloudEndpointId", Device.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", cloudEndpointId);
        Device result = getByTypedQuery(tq, collectionsToFetch);

        if (withDeviceGroupCustomerProperties) {
            result.getDeviceGroup().getCustomer().getCustomerProperties().size();
        }

        if (withScanDetails && result.getScanResult() != null) {
            result.getScanResult().getScanDetails().size();
        }

        if (withAssignedManagedObjectProps) {
            for (AssignedObject assignedObject : result.getAssignedObjects()) {
                ManagedObject managedObject = assignedObject.getAssigned();
                if (managedObject != null && managedObject.getManagedObjectProperties() != null) {
                    managedObject.getManagedObjectProperties().size();
                }
            }
        }

        if (withComplianceViolations && result.getComplianceViolations() != null) {
            result.getComplianceViolations().size();
        }

        return result;
    }

    /**
     * same like {@link #getById(java.lang.Object) } but forces a new transaction
     *
     * @see #getById(java.lang.Object)
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Device getByIdWithOwnTransaction(Long id, Object... collectionsToFetch) throws PersistenceOperationException, ObjectNotFoundException {
        // This runs in a new transaction, independent of any transaction of the caller.
        return getById(id, collectionsToFetch);
    }

    /**
     * works like {@link #delete(Long, String, boolean) } but forces a new transaction
     *
     * @see #delete(Long, String, boolean)
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteWithOwnTransaction(Long deviceId, String modifier, boolean deleteCloudEndpoints)
            throws ExternalServiceIOException, ExternalServicePreconditionException, PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {

        // This runs delete in its own transaction. The removal commits on return even if the
        // caller's transaction later rolls back.
        delete(deviceId, modifier, deleteCloudEndpoints);
    }

    /**
     * removes the desired device
     *
     * @param deviceId              device id
     * @param modifier              modifier
     * @param deleteCloudEndpoints  delete cloud endpoints?
     * @throws ExternalServiceIOException           if something goes wrong
     * @throws ExternalServicePreconditionException if precondition not found
     * @throws PersistenceOperationException        if something goes wrong
     * @throws ConcurrentModificationException      operation within concurrent situation
     * @throws ObjectNotFoundException              if no such entity was found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(Long deviceId, String modifier, boolean deleteCloudEndpoints) throws ExternalServiceIOException, ExternalServicePreconditionException,
            PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        delete(deviceId, modifier, deleteCloudEndpoints, true, true);
    }

    /**
     * like {@link #delete(Long, String, boolean)}; deleteUser <code>false</code> leaves the device's external or cloud
     * user untouched, recordDeletedDevice <code>false</code> writes no DeletedDevice entry.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(Long deviceId, String modifier, boolean deleteCloudEndpoints, boolean deleteUser, boolean recordDeletedDevice)
            throws ExternalServiceIOException, ExternalServicePreconditionException, PersistenceOperationException, ConcurrentModificationException,
            ObjectNotFoundException {

        // getById declares ObjectNotFoundException, so an unknown id stops here before anything is
        // changed.
        Device toDelete = getById(deviceId);
        toDelete.setUpdatedBy(modifier);

        // Only external and cloud users are tied to their devices. Internal users are never
        // deleted here.
        String userManagementMode = toDelete.getDeviceGroup().getCustomer().getPropertyValue("general.usermanagement.mode");
        if (deleteUser && ("external".equals(userManagementMode)
                || "cloud".equals(userManagementMode))
                && toDelete.getUser() != null) {

            User user = toDelete.getUser();
            user.setUpdatedBy(modifier);

            // The device is removed from the user's collection first, so the emptiness check below
            // sees only the remaining devices.
            user.getDevices().remove(toDelete);

            // The user is deleted only when no device is left and no Apple VPP user is linked.
            if (CollectionUtils.isEmpty(user.getDevices()) && toDelete.getUser().getAppleVppUser() == null) {
                user.setUpdatedBy(modifier);

                // The cast follows the mode: external mode holds ExternalUser objects, cloud mode
                // holds CloudUser objects. A mismatch throws ClassCastException.
                if ("external".equals(userManagementMode)) {
                    externalUserDAO.delete((ExternalUser) user, modifier);
                } else {
                    cloudUserDAO.delete((CloudUser) user, modifier, false);
                }
            }
        }

        // Only transitions of type taskbundle are removed here. Other transition types are not
        // touched.
        if (toDelete.getTransitions() != null) {
            // em.remove inside forEach does not change the transitions collection itself, so
            // iterating it stays valid.
            toDelete.getTransitions().stream().filter((t) -> (t.getTransitionType() == TransitionType.taskbundle)).forEach((transition) -> {
                transition.setUpdatedBy(modifier);
                em.remove(transition);
            });
        }

        // The DeletedDevice record is persisted in the same transaction as the removal below.
        if (recordDeletedDevice) {
            DeletedDevice deletedDevice = new DeletedDevice(toDelete);
            em.persist(deletedDevice);
        }

        // release dep device
        TypedQuery<AppleDepDevice> tqDepDevice = em.createNamedQuery("AppleDepDevice.selectByDeviceId", AppleDepDevice.class);
        tqDepDevice.setParameter("param1", toDelete.getDeviceId());
        // No DEP device is a normal case and is ignored. More than one match throws
        // NonUniqueResultException, which is not caught.
        try {
            AppleDepDevice depDevice = tqDepDevice.getSingleResult();
            LOGGER.debug("remove relation from " + toDelete + " to " + depDevice);
            depDevice.setDevice(null);
        } catch (NoResultException e) {
            // no dep device found
        }

        // The endpoint is deleted before the event history and the device entity are removed. A
        // failure here throws before those steps.
        if (deleteCloudEndpoints) {
            endpointService.deleteEndpoint(toDelete);
        }

        // Delete EventHistories relations with devices
        eventHistoryDAO.deleteAllByDeviceId(deviceId);

        // The device is removed last, after its event history rows, its DEP link and its task
        // bundle transitions.
        em.remove(toDelete);
    }

    /**
     * Deletes a list of devices within a new transaction
     *
     * @param devices  List of devices to delete
     * @param modifier user who make changes
     * @throws ExternalServiceIOException           if deletion failed
     * @throws ExternalServicePreconditionException if precondition not found
     * @throws PersistenceOperationException        if something goes wrong
     * @throws ConcurrentModificationException      operation within concurrent situation
     * @throws ObjectNotFoundException              if no such entity was found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteDevices(List<Device> devices, String modifier) throws ExternalServiceIOException, ExternalServicePreconditionException,
            PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // All devices are deleted in this single new transaction, and their cloud endpoints always
        // go with them. Only each device's id is used, and delete reloads the entity. An exception
        // stops the loop.
        for (Device device : devices) {
            delete(device.getDeviceId(), modifier, true);
        }
    }

    /**
     * change the device group of a device list
     *
     * @param deviceIds      ids of the devices for which to change the device group
     * @param deviceGroupId  new device group
     * @param customerId     customer id
     * @param modifier       modifier
     * @throws OperationFailedException        if something goes wrong
     * @throws PersistenceOperationException   if something goes wrong
     * @throws ObjectNotFoundException         if such an object was not found
     * @throws ConcurrentModificationException operation within concurrent situation
     * @throws SecurityException               if the device groupid was invalid
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void changeDeviceGroup(List<Long> deviceIds, Long deviceGroupId, Long customerId, final String modifier) throws OperationFailedException,
            PersistenceOperationException, ObjectNotFoundException, ConcurrentModificationException {

        // getReference returns a proxy without a select. The customer check loads it. A foreign
        // group throws SecurityException before any device is changed.
        DeviceGroup tmpDeviceGroup = em.getReference(DeviceGroup.class, deviceGroupId);

        if (!tmpDeviceGroup.getCustomer().getCustomerId().equals(customerId)) {
            throw new SecurityException("cannot load devicegroup for foreign customer id");
        }

        // Only devices found by the query for these ids and this customer are changed.
        List<Device> devices = listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);

        for (Device device : devices) {
            device.setDeviceGroup(tmpDeviceGroup);
            setUpdateInfo(device, modifier);

            // run compliance check
            LOGGER.info("mandatory device information has changed - performing compliance check");
            // The compliance check runs after each device has its new group and update info.
            complianceCheckerBean.checkDeviceCompliance(device);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void changeNacState(List<Long> deviceIds, NACState nacState, Long customerId, final String modifier) throws OperationFailedException,
            PersistenceOperationException, ConcurrentModificationException {
        // Every device found gets the new NAC state and is checked for compliance right after.
        List<Device> devices = listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
        for (Device device : devices) {
            device.setNacState(nacState);
            setUpdateInfo(device, modifier);

            // run compliance check
            LOGGER.info("mandatory device information has changed - performing compliance check");
            complianceCheckerBean.checkDeviceCompliance(device);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void changeEasState(List<Long> deviceIds, EASState easState, Long customerId, final String modifier) throws OperationFailedException,
            PersistenceOperationException, ConcurrentModificationException {
        // Every device found gets the new EAS state and is checked for compliance right after.
        List<Device> devices = listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
        for (Device device : devices) {
            device.setEasState(easState);
            setUpdateInfo(device, modifier);

            // run compliance check
            LOGGER.info("mandatory device information has changed - performing compliance check");
            complianceCheckerBean.checkDeviceCompliance(device);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<Device> changeContainerState(List<Long> deviceIds, ContainerState smeState, Long customerId, final String modifier)
            throws OperationFailedException, PersistenceOperationException, ConcurrentModificationException {
        // The devices are returned as changed, with their compliance checked, inside this
        // transaction.
        List<Device> devices = listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
        for (Device device : devices) {
            device.setContainerState(smeState);
            setUpdateInfo(device, modifier);

            // run compliance check
            LOGGER.info("mandatory device information has changed - performing compliance check");
            complianceCheckerBean.checkDeviceCompliance(device);
        }
        return devices;
    }

    /**
     * gets all unique installed profiles of a list of devices
     *
     * @param deviceIds         list of device ids
     * @param customerId        the customer id
     * @return list of installed profiles
     * @throws PersistenceOperationException if something goes wrong
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<InstalledProfile> getListOfUniqueInstalledProfilesByDevices(List<Long> deviceIds, Long customerId)
            throws PersistenceOperationException {

        List<Device> devices = listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
        // The map is sized for about 50 profiles per device at the default load factor of 0.75.
        // Example: 4 devices give 4 * 50 / 0.75 = 266.
        Map<String, InstalledProfile> union = new HashMap<>((int) (devices.size() * 50 / 0.75));

        for (Device device : devices) {
            for (InstalledProfile profile : device.getInstalledProfiles()) {
                // Profiles with the identifier "com.mdm" are left out of the result.
                if (!"com.mdm".equals(profile.getIdentifier())) {
                    // The key concatenates name, version and identifier with no separator. A later
                    // profile with the same key replaces the earlier one, and null parts appear as
                    // "null".
                    union.put(profile.getName() + profile.getVersion() + profile.getIdentifier(), profile);
                }
            }
        }

        // The result order follows HashMap iteration and is unspecified.
        List<InstalledProfile> installedProfiles = new ArrayList<>();
        for (Map.Entry<String, InstalledProfile> entry : union.entrySet()) {
            installedProfiles.add(entry.getValue());
        }

        return installedProfiles;
    }

    /**
     * @param deviceGroupIds List of device group ids for which the list of installed profiles is collected
     * @param customerId     customer id
     * @param platform       OsPlatform of the devices for which the profiles are collected
     * @return list of installed profiles
     * @throws PersistenceOperationException if something goes wrong
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<InstalledProfile> getListOfUniqueInstalledProfilesByDeviceGroups(List<Long> deviceGroupIds, Long customerId, OsPlatform platform)
            throws PersistenceOperationException {

        List<Long> deviceIds = new ArrayList<>();
        List<InstalledProfile> installedProfiles = new ArrayList<>();
        for (Long deviceGroupId : deviceGroupIds) {
            DeviceGroup deviceGroup = em.find(DeviceGroup.class, deviceGroupId);
            for (Device device : deviceGroup.getDevices()) {
                // platform must be non-null. Only devices of that platform are collected.
                if (platform.equals(device.getOs().getPlatform())) {
                    deviceIds.add(device.getDeviceId());
                }
            }
        }

        // When no device matches, an empty list is returned without running the id query.
        if (deviceIds.isEmpty()) {
            return installedProfiles;
        }

        // The collected ids are filtered again by customer id in the query.
        List<Device> devices = listDevicesByDeviceIdAndCustomerId(deviceIds, customerId);
        Map<String, InstalledProfile> union = new HashMap<>((int) (devices.size() * 50 / 0.75));

        for (Device device : devices) {
            Device tmpDev = em.find(Device.class, device.getDeviceId());
            for (InstalledProfile profile : tmpDev.getInstalledProfiles()) {
                if (!"com.mdm".equals(profile.getIdentifier())) {
                    union.put(profile.getName() + profile.getVersion() + profile.getIdentifier(), profile);
                }
            }
        }

        for (Map.Entry<String, InstalledProfile> entry : union.entrySet()) {
            installedProfiles.add(entry.getValue());
        }

        return installedProfiles;
    }

    /**
     * assigns a user from a report to the device;
     * especially the device must be connected to an existing external user if it exists
     *
     * @param device   device
     * @param customer customer entity
     * @param modifier user name of the requestor
     */
    void assignUser(Device device, Customer customer, String modifier) {

        // Only a device user without an id is handled in external mode. It is matched by guid and
        // customer to a stored user, or persisted as new.
        if ("external".equals(CustomerUtils.getUserManagementMode(customer))) {

            if (device.getUser() != null && device.getUser().getUserId() == null) {

                ExternalUser extUser = (ExternalUser) device.getUser();
                // The device's user is cleared before the lookup. If the query or the duplicate
                // check throws, the device is not left pointing at the unsaved user.
                device.setUser(null);

                // user is to be created, check for guid and customer id in DB
                TypedQuery<ExternalUser> tq = em.createNamedQuery("ExternalUser.getByGuid", ExternalUser.class);
                tq.setParameter("param1", extUser.getGuid());
                tq.setParameter("param2", customer.getCustomerId());
                List<ExternalUser> matchingDbUsers = tq.getResultList();

                // Exactly one match: the received data is copied onto the stored user and the
                // device gets the stored instance.
                if (matchingDbUsers.size() == 1) {
                    ExternalUser dbUser = matchingDbUsers.get(0);

                    // update data of user
                    dbUser.setDistinguishedName(extUser.getDistinguishedName());
                    dbUser.setUserName(extUser.getUserName());
                    dbUser.setDisplayName(extUser.getDisplayName());
                    dbUser.setEmail(extUser.getEmail());
                    dbUser.setFirstName(extUser.getFirstName());
                    dbUser.setLastName(extUser.getLastName());
                    dbUser.setUpdatedBy(modifier);
                    synchronizeUserProperties(dbUser, extUser);

                    device.setUser(dbUser);
                } else if (matchingDbUsers.isEmpty()) {
                    // set customer and persist user
                    extUser.setCustomer(customer);
                    extUser.setInsertedBy(modifier);
                    em.persist(extUser);

                    device.setUpdatedBy(modifier);
                    device.setUser(extUser);
                } else {
                    // Several stored users with one guid and customer throw an unchecked
                    // NonUniqueResultException.
                    throw new NonUniqueResultException("found more than one external user with guid \"" + extUser.getGuid() + "\" and customer id " + customer.getCustomerId());
                }
            }
        } else if (device.getUser() != null && "internal".equals(CustomerUtils.getUserManagementMode(customer))) {

            // In internal mode the user id must exist. If it is not found, the device is left
            // without a user.
            Long userId = device.getUser().getUserId();
            device.setUpdatedBy(modifier);
            try {
                userDAO.getById(userId);
                // all right ... nothing to do ... user is connected to device correctly
            } catch (ObjectNotFoundException ex) {
                LOGGER.error("could not find internal user with id " + userId);

                if ("cloud".equals(CustomerUtils.getUserManagementMode(customer))) {
                    throw ex;
                }
                // remove the user from the device, if the user id not found
                device.setUser(null);
            }
        } else if (device.getUser() != null && "cloud".equals(CustomerUtils.getUserManagementMode(customer))) {
            // In cloud mode the device's user is persisted or merged on every call. The user must
            // be a CloudUser.
            cloudUserDAO.persistOrMerge((CloudUser) device.getUser(), modifier);
        }
    }

    /**
     * if user management is external or cloud, delete users which have no device connected to and
     * no vpp data ...
     *
     * @param modifier user who has triggered the operation
     * @param customer customer on which to perform the check
     */
    protected void deleteDirectoryUsersWithoutDevicesAndVpp(String modifier, Customer customer) {
        // Directory users without devices are removed only in external mode, or in cloud mode for
        // customers that are not disabled. Users still linked to Apple VPP are kept in both modes.
        if ("external".equals(CustomerUtils.getUserManagementMode(customer))) {
            TypedQuery<ExternalUser> tq = em.createNamedQuery("ExternalUser.selectAllWithOutDevices", ExternalUser.class);
            tq.setParameter("param1", customer.getCustomerId());
            List<ExternalUser> externalUsers = tq.getResultList();

            for (ExternalUser user : externalUsers) {
                if (user.getAppleVppUser() == null) {
                    LOGGER.info(user + " has no more device and no more vpp registration, removing data base entry");
                    user.setUpdatedBy(modifier);
                    externalUserDAO.delete(user, modifier);
                }
            }
        } else if ("cloud".equals(CustomerUtils.getUserManagementMode(customer)) && !customer.getDisabled()) {
            TypedQuery<CloudUser> tq = em.createNamedQuery("CloudUser.select_all_without_devices", CloudUser.class);
            tq.setParameter("param1", customer.getCustomerId());
            List<CloudUser> cloudUsers = tq.getResultList();

            for (CloudUser user : cloudUsers) {
                if (user.getAppleVppUser() == null) {
                    LOGGER.info(user + " has no more device and no more vpp registration, removing data base entry");
                    user.setUpdatedBy(modifier);
                    cloudUserDAO.delete(user, modifier, false);
                }
            }
        }
    }

    /**
     * synchronize user properties
     *
     * @param dbUser entity from data base
     * @param currentUser entity from received data
     */
    void synchronizeUserProperties(User dbUser, User currentUser) {

        // A null or empty map of received properties leaves the stored user's properties
        // unchanged. Existing keys are overwritten with the received value.
        if (currentUser.getUserProperties() != null && !currentUser.getUserProperties().isEmpty()) {
            for (Map.Entry<String, UserProperty> entry : currentUser.getUserProperties().entrySet()) {
                /* @todo - now the value is set - but missing keys are not removed */
                dbUser.setProperty(entry.getKey(), entry.getValue().getValue());
            }
        }
    }

    /**
     * check if another device can be created for the customer of the provided device
     *
     * @param device the device which should be saved
     * @throws NoMoreDevicesAllowedException    if no sufficient licenses are available
     * @throws PersistenceOperationException    if something goes wrong
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void checkSaveAllowed(Device device) throws NoMoreDevicesAllowedException, PersistenceOperationException {

        // The customer is loaded again to read its user management mode. The call to the overload
        // is a self-call and runs in this new transaction.
        Customer customer = em.find(Customer.class, device.getDeviceGroup().getCustomer().getCustomerId());
        checkSaveAllowed(device, CustomerUtils.getUserManagementMode(customer));
    }

    /**
     * check if another device can be created for the customer of the provided device
     *
     * @param device the device which should be saved
     * @param userManagmentMode mode of the user management of the related customer
     * @throws NoMoreDevicesAllowedException    if no sufficient licenses are available
     * @throws PersistenceOperationException    if something goes wrong
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void checkSaveAllowed(Device device, String userManagmentMode) throws NoMoreDevicesAllowedException, PersistenceOperationException {

        // In central backend mode no license check is done and every save is allowed.
        if (systemProperties.isCentralBackend()) {
            LOGGER.debug("no License check needed in cloud mode.");
            return;
        }

        long customerId = device.getDeviceGroup().getCustomer().getCustomerId();

        // licUsed counts across the whole system and licCuUsed only for this customer. Both limits
        // must have room before the early return below.
        long licUsed = licenseDAO.countUsedLicenses();

        long licCuUsed = licenseDAO.countUsedLicenses(customerId);

        Long licMax = mdmSystemConfiguration.getTransitionsUser();
        Long licCuMax = device.getDeviceGroup().getCustomer().getSmcLicenses();
        boolean increasing = false;
        Device oldDevice = null;

        // A customer without a license count is treated as unlimited. With Long.MAX_VALUE,
        // licCuUsed < licCuMax always holds, so only the system limit decides.
        if (licCuMax == null) {
            licCuMax = Long.MAX_VALUE;
        }

        // This branch is entered only if a system license count exists and the customer is not
        // already over its own limit. A null licMax, or licCuUsed above licCuMax, falls through to
        // the "license is invalid" exception at the end.
        if ((licMax != null) && (licCuMax >= licCuUsed)) {
            // system does not override overall license count
            if ((licUsed < licMax) &&
                    (licCuUsed < licCuMax)) {
                // system and customer has enough licenses
                return;
            }

            // The system or the customer is at its limit. The save is still allowed unless one of
            // the branches below marks it as increasing. Increasing means it adds a device without
            // a user, or moves a device to a user who has no devices yet. Example: licMax 100 and
            // licUsed 100, with no customer limit. A new device without a user is rejected.
            // Re-saving an existing device with the same user is allowed.
            long newUserDeviceCount = 0;
            long oldUserDeviceCount = 0;

            // get old entry ...
            if (device.getDeviceId() != null) {
                // This is a self-call, so it runs in the current transaction. It reads the stored
                // state of the device to compare its previous user with the one being saved.
                oldDevice = findDeviceAndLoadCollections(device.getDeviceId(), customerId, false, false, false, false);
                // count old user devices
                if (oldDevice.getUser() != null) {
                    TypedQuery<Number> tqOldCount = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
                    tqOldCount.setParameter("customerId", oldDevice.getDeviceGroup().getCustomer().getCustomerId());
                    tqOldCount.setParameter("userId", oldDevice.getUser().getUserId());
                    // This is the number of devices the previous user has, including this one.
                    // Only values above 1 mark a user change as increasing, because with exactly
                    // one device the usage moves from the old user to the new one.
                    oldUserDeviceCount = ((Number) tqOldCount.getSingleResult()).intValue();
                }
            }

            // device was new and has not user
            if (device.getDeviceId() == null &&
                    device.getUser() == null) {
                increasing = true;
                // device was new and has user and is internal
            } else if (device.getDeviceId() == null &&
                    device.getUser() != null &&
                    "internal".equals(userManagmentMode)) {

                TypedQuery<Number> tqNewUserCount = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
                tqNewUserCount.setParameter("customerId", device.getDeviceGroup().getCustomer().getCustomerId());
                tqNewUserCount.setParameter("userId", device.getUser().getUserId());
                if (((Number) tqNewUserCount.getSingleResult()).intValue() == 0) {
                    increasing = true;
                }
                // device was new and has user and is external
            } else if (device.getDeviceId() == null &&
                    device.getUser() != null &&
                    "external".equals(userManagmentMode)) {

                // We must check if the user-object of the device exist. If it does not exist, we must increase the number of devices
                TypedQuery<ExternalUser> tqExternalUser = em.createNamedQuery("ExternalUser.getByGuid", ExternalUser.class);
                tqExternalUser.setParameter("param1", ((ExternalUser) device.getUser()).getGuid());
                tqExternalUser.setParameter("param2", device.getDeviceGroup().getCustomer().getCustomerId());
                List<ExternalUser> matchingDbUsers = tqExternalUser.getResultList();

                if (!matchingDbUsers.isEmpty()) {
                    TypedQuery<Number> tqq = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
                    tqq.setParameter("customerId", device.getDeviceGroup().getCustomer().getCustomerId());
                    tqq.setParameter("userId", matchingDbUsers.get(0).getUserId());
                    if (((Number) tqq.getSingleResult()).intValue() == 0) {
                        increasing = true;
                    }
                } else if (matchingDbUsers.isEmpty()) {
                    increasing = true;
                }

                // device was there and has no new user and had one with more as one device
            } else if (device.getDeviceId() != null &&
                    device.getUser() == null &&
                    oldDevice.getUser() != null &&
                    oldUserDeviceCount > 1) {

                increasing = true;
                // device was there and had a user with more as one device (when external user exists)
            } else if (device.getDeviceId() != null &&
                    device.getUser() != null &&
                    oldDevice.getUser() != null &&
                    oldUserDeviceCount > 1 &&
                    "external".equals(userManagmentMode) &&
                    !((ExternalUser) device.getUser()).getGuid().equals(((ExternalUser) oldDevice.getUser()).getGuid())) {

                if (device.getUser().getUserId() != null) {
                    TypedQuery<Number> tqExternalNumber = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
                    tqExternalNumber.setParameter("customerId", device.getDeviceGroup().getCustomer().getCustomerId());
                    tqExternalNumber.setParameter("userId", device.getUser().getUserId());
                    newUserDeviceCount = ((Number) tqExternalNumber.getSingleResult()).intValue();
                }
                if (newUserDeviceCount == 0) {
                    increasing = true;
                }
                // device was there and had a user with more as one device (when internal user exists)
            } else if (device.getDeviceId() != null &&
                    device.getUser() != null &&
                    oldDevice.getUser() != null &&
                    oldUserDeviceCount > 1 &&
                    "internal".equals(userManagmentMode) &&
                    !device.getUser().getUserId().equals(oldDevice.getUser().getUserId())) {

                TypedQuery<Number> tqNewUserDeviceCount = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
                tqNewUserDeviceCount.setParameter("customerId", device.getDeviceGroup().getCustomer().getCustomerId());
                tqNewUserDeviceCount.setParameter("userId", device.getUser().getUserId());
                newUserDeviceCount = ((Number) tqNewUserDeviceCount.getSingleResult()).intValue();
                if (newUserDeviceCount == 0) {
                    increasing = true;
                }
            }

            // Over the limit, only saves that add usage are refused. Everything else is allowed
            // through.
            if (increasing) {
                throw new NoMoreDevicesAllowedException("No more devices allowed, please upgrade your server license.");
            } else {
                return;
            }
        }
        throw new NoMoreDevicesAllowedException("No more devices allowed, license is invalid");
    }

    /**
     * saves the provided device
     * if the device id is set, an update will be performed else persist
     *
     * @param device device which should be saved
     * @param modifier              user who make changes
     * @return device which is currently managed by the persistence context (may be a different device object than the provided one)
     * @throws ExternalServiceIOException           if something goes wrong
     * @throws ExternalServicePreconditionException if precondition not found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Device save(Device device, String modifier)
            throws ExternalServiceIOException, ExternalServicePreconditionException {

        // This saves without a compliance check and outside migration, so a new device gets its
        // endpoint created.
        return save(device, modifier, false, false);
    }

    /**
     * save the provided device and perform instantly a compliance check
     *
     * @param device device to save
     * @param modifier              user who make changes
     * @param startComplianceCheck  start compliance check
     * @return device which is currently managed by the persistence context (may be a different device object than the provided one)
     * @throws ExternalServiceIOException           if something goes wrong
     * @throws ExternalServicePreconditionException if external service was unavailable
     * @throws PersistenceOperationException        for jpa errors
     * @throws ObjectNotFoundException              if the object with the provided id was not found
     * @throws ConcurrentModificationException      operation within concurrent situation
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Device save(Device device, String modifier, boolean startComplianceCheck)
            throws ExternalServiceIOException, ExternalServicePreconditionException,
            PersistenceOperationException, ObjectNotFoundException, ConcurrentModificationException {

        // Called through the container, this runs in a new transaction. The four-argument save it
        // calls joins that transaction.
        return save(device, modifier, startComplianceCheck, false);
    }

    /**
     * saves the provided device
     * if the device id is set, an update will be performed else persist
     *
     * @param device device which should be saved
     * @param modifier              user who make changes
     * @return device which is currently managed by the persistence context (may be a different device object than the provided one)
     * @throws ExternalServiceIOException           if something goes wrong
     * @throws ExternalServicePreconditionException if precondition not found
     * @throws DeviceHasNoUserException             if device has no user
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Device save(Device device, String modifier, boolean startComplianceCheck, boolean migration)
            throws ExternalServiceIOException, ExternalServicePreconditionException, DeviceHasNoUserException {
        
        // The device group and its customer must be set on the device, because their id selects
        // the customer.
        Customer customer = em.find(Customer.class, device.getDeviceGroup().getCustomer().getCustomerId());
        // assignUser may replace the device's user with the database user or clear it. It runs
        // before the no-user check, so a user cleared there counts as missing.
        assignUser(device, customer, modifier);

        // Is there a cloudManagement activated?
        if (device.getUser() == null && systemProperties.isCentralBackend()) {
            throw new DeviceHasNoUserException();
        }

        // The serial number is read from the passed object before persist or merge, which may hand
        // back a different managed instance.
        String serialNumber = device.getPropertyValue("serial number");

        // This runs before persist or merge so its changes are part of what is written.
        DeviceUtils.refreshManagementType(device);

        Device persistedDevice;
        // A null id means a new device: it is persisted, and outside migration its endpoint is
        // created. An existing device is merged instead.
        if (device.getDeviceId() == null) {
            setInsertInfo(device, modifier);

            em.persist(device);

            if (!migration) {
                endpointService.createEndpoint(device);
            }

            // The DEVICE_ADDED event is fired only for new devices. Updates fire no event here.
            eventDataEvents.fire(EventGenerator.generateDeviceEvent(device, EventType.DEVICE_ADDED));

            persistedDevice = device;
        } else {
            // The merged instance may differ from the argument. Everything below works on
            // persistedDevice.
            persistedDevice = mergeWithUpdateInfoAndExceptionHandling(device, modifier);
        }

        // This runs after every save, not only when the user changed. It catches directory users
        // left without devices by the user swap in assignUser.
        deleteDirectoryUsersWithoutDevicesAndVpp(modifier, customer);

        // search and reset other devices with same serial number
        unmanageDevicesWithSameProperty(persistedDevice, "serial number", serialNumber, modifier);

        // The device group is merged back into the persistence context before the compliance
        // check, so the checker works on a managed group.
        if (startComplianceCheck) {
            persistedDevice.setDeviceGroup(em.merge(persistedDevice.getDeviceGroup()));
            complianceCheckerBean.checkDeviceCompliance(persistedDevice);
        }

        return persistedDevice;
    }

    /**
     * Resets to notManaged the other devices of the device's customer that carry the same serial
     * number (device property "serial number", or "serial_number" as auto-enrollment stores it).
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void unmanageDevicesWithSameSerial(Device device, String modifier) {
        unmanageDevicesWithSameProperty(device, "serial number", device.getPropertyValue("serial number"), modifier);
        unmanageDevicesWithSameProperty(device, "serial_number", device.getPropertyValue("serial_number"), modifier);
    }

    private void unmanageDevicesWithSameProperty(Device device, String key, String value, String modifier) {
        if (value != null && !value.isEmpty()) {
            TypedQuery<Device> tq = em.createNamedQuery("Device.selectAllByPropertyAndCustomerId", Device.class);
            tq.setParameter("param1", key);
            tq.setParameter("param2", value);
            tq.setParameter("param3", device.getDeviceGroup().getCustomer().getCustomerId());

            List<Device> checkResult = tq.getResultList();

            for (Device unmanageDevice : checkResult) {
                if (!unmanageDevice.getDeviceId().equals(device.getDeviceId())) {
                    unmanageDevice.setUpdatedBy(modifier);
                    DeviceUtils.resetAllDeviceData(unmanageDevice, ManagedState.notManaged);
                }
            }
        }
    }

    /**
     * saves (and merges) a new imported device including new external user object
     *
     * @param extUsers list of new external users which are used by the devices
     * @param devices list of devices
     * @param modifier user name of the requestor
     * @param userManagementMode customer user management mode
     * @throws ExternalServiceIOException           if something goes wrong
     * @throws ExternalServicePreconditionException if precondition not found
     * @throws PersistenceOperationException        if something goes wrong
     * @throws ObjectNotFoundException              if the object with the provided id was not found
     * @throws ConcurrentModificationException      operation within concurrent situation
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveImportedDevices(List<ExternalUser> extUsers, List<Device> devices, Long customerId, String modifier, String userManagementMode) throws
            NoMoreDevicesAllowedException, ExternalServiceIOException, ExternalServicePreconditionException,
            PersistenceOperationException, ObjectNotFoundException, ConcurrentModificationException {

        // The external users are persisted first so they exist in the persistence context before
        // any device that refers to them is saved. getReference attaches the customer without
        // loading it.
        if (!extUsers.isEmpty()) {
            Customer cust = em.getReference(Customer.class, customerId);

            for (ExternalUser eU : extUsers) {
                eU.setCustomer(cust);
                eU.setInsertedBy(modifier);
                em.persist(eU);
            }
        }

        // Each device is license-checked and saved with a compliance check, in order, all in this
        // one transaction. A refused device throws after the earlier ones were saved in the same
        // transaction.
        for (Device device : devices) {
            checkSaveAllowed(device, userManagementMode);
            save(device, modifier, true);
        }
    }

    // getSingleResult reports missing and duplicate devices as JPA's NoResultException and
    // NonUniqueResultException, not as the declared checked types. This method has no attribute of
    // its own, so it runs without a transaction.
    public Device getByCloudEndpointId(String cloudEndpointId, Long customerId) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {

        TypedQuery<Device> tq = em.createNamedQuery("Device.selectByCustomerIsAndCloudEndpointId", Device.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", cloudEndpointId);
        return tq.getSingleResult();
    }

    public List<InstalledApp> getListInstalledAppsByDeviceAndStatus(Long deviceId, String status) throws PersistenceOperationException {

        TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_all_by_device_and_status", InstalledApp.class);
        tq.setParameter("param1", deviceId);
        tq.setParameter("param2", status);

        return tq.getResultList();
    }

    public String getPropertyValueOfDevice(long deviceId, String propKey, long customerId) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        TypedQuery<String> tq = em.createNamedQuery("DeviceProperty.selectValueByDeviceAndCustomerAndKey", String.class);
        tq.setParameter("deviceId", deviceId);
        tq.setParameter("propertyKey", propKey);
        tq.setParameter("customerId", customerId);
        // Missing and duplicate values surface as JPA's NoResultException and
        // NonUniqueResultException from getSingleResult.
        return tq.getSingleResult();
    }

    /**
     * counts all devices across all customers
     *
     * @return the count
     * @throws PersistenceOperationException if something goes wrong
     */
    public Number countDevices() throws PersistenceOperationException {

        TypedQuery<Number> tq = em.createNamedQuery("Device.countAll", Number.class);
        return tq.getSingleResult();
    }

    public int countDevices(long customerId) throws PersistenceOperationException {

        TypedQuery<Number> tq = em.createNamedQuery("Device.count", Number.class);
        tq.setParameter("param1", customerId);

        // The database count is narrowed to int.
        return tq.getSingleResult().intValue();
    }

    public int countAssignedDevicesToCustomer(Long customerId) throws PersistenceOperationException {

        TypedQuery<Number> tq = em.createNamedQuery("Device.countAssignedToUser", Number.class);
        tq.setParameter("customerId", customerId);

        return tq.getSingleResult().intValue();
    }

    public int countDevicesOfUser(Long customerId, Long userId) throws PersistenceOperationException {

        TypedQuery<Number> tq = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
        tq.setParameter("customerId", customerId);
        tq.setParameter("userId", userId);

        return tq.getSingleResult().intValue();
    }

    public long countDevicesByManagementType(final ManagementType managementType) throws PersistenceOperationException {
        TypedQuery<Number> tq = em.createNamedQuery("Device.countByManagementType", Number.class);
        tq.setParameter("managementType", managementType);
        return tq.getSingleResult().longValue();
    }

    public List<Device> list(Long customerId) throws PersistenceOperationException {

        TypedQuery<Device> tq = em.createNamedQuery("Device.selectAll", Device.class);
        tq.setParameter("param1", customerId);

        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<IntegrityItemResponseJson> listCentralIntegrity(Long customerId) throws PersistenceOperationException {

        // Each row holds the device id at index 0, a Date at index 1 and a String at index 2. A
        // null date or string stays null in the response.
        TypedQuery<Object[]> tq = em.createNamedQuery("Device.listIntegrityByCustomerId", Object[].class);
        tq.setParameter("customerId", customerId);

        List<Object[]> result = tq.getResultList();
        return result.stream()
                .map(row -> new IntegrityItemResponseJson(
                        (Long) row[0],
                        row[2] != null ? (String) row[2] : null,
                        row[1] != null ? getIso8601Timestamp((Date) row[1]) : null
                ))
                .collect(Collectors.toList());
    }

    protected String getIso8601Timestamp(Date date) {
        // Going through getTime also works for Date subclasses such as java.sql.Date, whose
        // toInstant throws. normalized() turns the "UTC" region into the offset, so the text ends
        // in "Z" without a "[UTC]" suffix. Seconds and fractions are printed only when they are
        // non-zero.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.of("UTC").normalized()).toString();
    }

    public List<Long> listIds(Long customerId) throws PersistenceOperationException {

        TypedQuery<Long> tq = em.createNamedQuery("Device.selectAllIdsByCustomerId", Long.class);
        tq.setParameter("param1", customerId);

        return tq.getResultList();
    }

    // The id list is bound as a single collection parameter.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listDevicesByDeviceIdAndCustomerId(List<Long> deviceIds, Long customerId) throws PersistenceOperationException {

        TypedQuery<Device> tq = em.createNamedQuery("Device.selectByDeviceIdsAndCustomerId", Device.class);
        tq.setParameter("param1", deviceIds);
        tq.setParameter("param2", customerId);

        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listManagedDevicesByCustomerIdAndLoadDeviceProperties(Long customerId, int firstResult, int pageSize) throws PersistenceOperationException {

        TypedQuery<Device> tq = em.createNamedQuery("Device.selectByCustomerAndManagedStates", Device.class);
        tq.setParameter("customerId", customerId);
        // Only enrolling and managed devices are paged here, so enrolling counts as managed in
        // this method.
        tq.setParameter("managedStateList", Arrays.asList(ManagedState.enrolling, ManagedState.managed));

        tq.setFirstResult(firstResult);
        tq.setMaxResults(pageSize);

        List<Device> resultList = tq.getResultList();

        // load device properties by touching them ...
        resultList.stream().forEach((device) -> {
            device.getDeviceProperties().size();
        });

        return resultList;
    }

    /**
     * list devices with a property which is lower in value than a provided key
     *
     * @param propKey property key
     * @param propValue limit value
     * @return list of devices
     * @throws PersistenceOperationException if something goes wrong on the persistence context
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listDevicesWithPropertyLowerValue(String propKey, String propValue) throws PersistenceOperationException {

        TypedQuery<Device> tq = em.createNamedQuery("DeviceProperty.selectByKeyAndLowerValue", Device.class);
        tq.setParameter("param1", propKey);
        tq.setParameter("param2", propValue);
        return tq.getResultList();
    }

    /**
     * The devices of a customer whose property has the given value.
     */
    public List<Device> listByPropertykeyValueAndCustomer(String propKey, String propValue, Long customerId) {
        TypedQuery<Device> tq = em.createQuery("SELECT this.device FROM DeviceProperty this WHERE this.id.propertyKey=:propKey"
                + " AND this.value=:propValue AND this.device.deviceGroup.customer.customerId=:customerId", Device.class);
        tq.setParameter("propKey", propKey);
        tq.setParameter("propValue", propValue);
        tq.setParameter("customerId", customerId);
        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Number countDevicesWithPropertyValue(String propKey, String propValue) throws PersistenceOperationException {

        TypedQuery<Number> tq = em.createNamedQuery("DeviceProperty.countByKeyAndValue", Number.class);
        tq.setParameter("param1", propKey);
        tq.setParameter("param2", propValue);
        return tq.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Number countDevicesWithPropertyValueForCustomer(Long customerId, String propKey, String propValue) throws PersistenceOperationException {

        TypedQuery<Number> tq = em.createNamedQuery("DeviceProperty.countByKeyAndValueAndCustomer", Number.class);
        tq.setParameter("param1", propKey);
        tq.setParameter("param2", propValue);
        tq.setParameter("param3", customerId);
        return tq.getSingleResult();
    }

    /**
     * takes all installed apps from all devices of a customer, which have the specific os platform
     *
     * @param customerId id of customer for which to take the data
     * @param platform   platform of the app
     * @return list of unique installed apps
     * @throws PersistenceOperationException if something goes wrong
     */
    public List<InstalledApp> listInstalledAppsByPlatform(Long customerId, OsPlatform platform) throws PersistenceOperationException {

        // The MTA customer id selects a query without a customer parameter. Other ids restrict the
        // result to that customer.
        if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_unique_mta_by_platform", InstalledApp.class);
            tq.setParameter("param1", platform);
            return tq.getResultList();
        } else {
            TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_unique_by_platform", InstalledApp.class);
            tq.setParameter("param1", customerId);
            tq.setParameter("param2", platform);
            return tq.getResultList();
        }
    }

    /**
     * lists installed profiles by os platform
     *
     * @param customerId id of customer for which to take the data
     * @param platform   os platform
     * @return list of unique installed profiles
     * @throws PersistenceOperationException if something goes wrong
     */
    public List<InstalledProfile> listInstalledProfilesByPlatform(Long customerId, OsPlatform platform) throws PersistenceOperationException {

        // The MTA customer id uses the query without a customer parameter.
        if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            TypedQuery<InstalledProfile> tq = em.createNamedQuery("InstalledProfile.select_all_mta_by_platform", InstalledProfile.class);
            tq.setParameter("param1", platform);
            return tq.getResultList();
        } else {
            TypedQuery<InstalledProfile> tq = em.createNamedQuery("InstalledProfile.select_all_by_platform", InstalledProfile.class);
            tq.setParameter("param1", customerId);
            tq.setParameter("param2", platform);
            return tq.getResultList();
        }
    }

    /**
     * get provisioning profiles for all devices of a customer
     *
     * @param customerId               id of customer for which to take the data
     * @param isProvisioningProfile    false: all profiles, true: only provisioning profiles
     * @return list of unique profiles
     * @throws PersistenceOperationException if something goes wrong
     */
    public List<InstalledProfile> listInstalledProvisioningProfiles(Long customerId, Boolean isProvisioningProfile) throws PersistenceOperationException {

        // The MTA customer id uses the query without a customer parameter.
        if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            TypedQuery<InstalledProfile> tq = em.createNamedQuery("InstalledProfile.select_all_mta_ios_provisioning_profiles", InstalledProfile.class);
            tq.setParameter("param1", isProvisioningProfile);
            return tq.getResultList();
        } else {
            TypedQuery<InstalledProfile> tq = em.createNamedQuery("InstalledProfile.select_all_ios_provisioning_profiles", InstalledProfile.class);
            tq.setParameter("param1", customerId);
            tq.setParameter("param2", isProvisioningProfile);
            return tq.getResultList();
        }
    }

    /**
     * collect filtered devices for a customer
     *
     * @param customerId           customer id
     * @param deviceFilterSettings rest filter parameter
     * @return list of devices with filter applied
     * @throws PersistenceOperationException if something goes wrong on the persistence level
     */
    public List<Device> listFilteredDevices(Long customerId, DeviceFilterSettings deviceFilterSettings) throws PersistenceOperationException {

        CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
        CriteriaQuery<Device> criteriaQuery = criteriaBuilder.createQuery(Device.class);
        Root<Device> device = criteriaQuery.from(Device.class);

        // Without settings, an empty filter is used and only the customer predicate applies.
        DeviceFilterSettings filterSettings = new DeviceFilterSettings();

        if (deviceFilterSettings != null) {
            filterSettings = deviceFilterSettings;
        }

        // set up the list of predicates (filter arguments, constraints)
        List<Predicate> predicates = new ArrayList<>();

        // set up mandatory predicates

        // 1. set customer ID as the base for every filtered query
        predicates.add(
                criteriaBuilder.equal(
                        device.get(Device_.deviceGroup).get(DeviceGroup_.customer).get(Customer_.customerId),
                        customerId));


        // 2. add managed state constraints
        if (filterSettings.getManagedState() != null) {
            // The notManaged filter value matches five stored states, including enrolling.
            if (filterSettings.getManagedState().equals(ManagedState.notManaged)) {
                // apply a filter which groups different non managed states under one filter value
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.managedState), ManagedState.notManaged),
                                criteriaBuilder.equal(device.get(Device_.managedState), ManagedState.decommissioned),
                                criteriaBuilder.equal(device.get(Device_.managedState), ManagedState.wiped),
                                criteriaBuilder.equal(device.get(Device_.managedState), ManagedState.checkedOut),
                                criteriaBuilder.equal(device.get(Device_.managedState), ManagedState.enrolling)
                        )
                );
            } else {
                predicates.add(
                        criteriaBuilder.equal(device.get(Device_.managedState), filterSettings.getManagedState())
                );
            }
        }

        // optional predicates

        // 3. filter by kind of management type
        if (CollectionUtils.isNotEmpty(filterSettings.getManagementTypes())) {
            Expression<ManagementType> expression = device.get(Device_.managementType);
            predicates.add(expression.in(filterSettings.getManagementTypes()));
        }

        // 4. filter by compliance stats
        if (filterSettings.getCompliant() != null) {
            predicates.add(
                    criteriaBuilder.equal(device.get(Device_.compliant), filterSettings.getCompliant())
            );
        }

        if (filterSettings.getComplianceViolationSeverity() != null) {
            predicates.add(
                    criteriaBuilder.equal(device.get(Device_.complianceViolationSeverity), filterSettings.getComplianceViolationSeverity())
            );
        }

        // 5. filter by device owner settings
        if (filterSettings.getDeviceOwner() != null) {
            predicates.add(
                    criteriaBuilder.equal(device.get(Device_.deviceOwner), filterSettings.getDeviceOwner())
            );
        }

        // 6. filter by eas stats
        if (filterSettings.getEasState() != null) {
            // Only ALLOWED_BY_ADMIN and DENIED_BY_ADMIN filter anything, each also matching its
            // BY_COMPLIANCE counterpart. Any other EAS value adds no predicate.
            if (EASState.ALLOWED_BY_ADMIN.equals(filterSettings.getEasState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.easState), EASState.ALLOWED_BY_ADMIN),
                                criteriaBuilder.equal(device.get(Device_.easState), EASState.ALLOWED_BY_COMPLIANCE)
                        ));
            } else if (EASState.DENIED_BY_ADMIN.equals(filterSettings.getEasState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.easState), EASState.DENIED_BY_ADMIN),
                                criteriaBuilder.equal(device.get(Device_.easState), EASState.DENIED_BY_COMPLIANCE)
                        ));
            }
        }

        // 7. filter by nac state
        if (filterSettings.getNacState() != null) {
            // Only ALLOWED_BY_ADMIN and DENIED_BY_ADMIN filter anything, each also matching its
            // BY_COMPLIANCE counterpart. Any other NAC value adds no predicate.
            if (NACState.ALLOWED_BY_ADMIN.equals(filterSettings.getNacState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.nacState), NACState.ALLOWED_BY_ADMIN),
                                criteriaBuilder.equal(device.get(Device_.nacState), NACState.ALLOWED_BY_COMPLIANCE)
                        ));
            } else if (NACState.DENIED_BY_ADMIN.equals(filterSettings.getNacState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.nacState), NACState.DENIED_BY_ADMIN),
                                criteriaBuilder.equal(device.get(Device_.nacState), NACState.DENIED_BY_COMPLIANCE)
                        ));
            }
        }

        // 5. filter by container state
        if (filterSettings.getContainerState() != null) {

            // The allowed and denied filter values are split by containerActive: true for the
            // plain values, false for the NO_CONTAINER values. NOT_SUPPORTED ignores the active
            // flag.
            if (ContainerStateFilter.ALLOWED.equals(filterSettings.getContainerState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.ALLOWED_BY_ADMIN),
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.ALLOWED_BY_COMPLIANCE)
                        ));
                // and() with one argument is the same as that single equality.
                predicates.add(
                        criteriaBuilder.and(
                                criteriaBuilder.equal(device.get(Device_.containerActive), true)
                        ));
            } else if (ContainerStateFilter.DENIED.equals(filterSettings.getContainerState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.DENIED_BY_ADMIN),
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.DENIED_BY_COMPLIANCE)
                        ));
                predicates.add(
                        criteriaBuilder.and(
                                criteriaBuilder.equal(device.get(Device_.containerActive), true)
                        ));
            } else if (ContainerStateFilter.ALLOWED_NO_CONTAINER.equals(filterSettings.getContainerState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.ALLOWED_BY_ADMIN),
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.ALLOWED_BY_COMPLIANCE)
                        ));
                predicates.add(
                        criteriaBuilder.and(
                                criteriaBuilder.equal(device.get(Device_.containerActive), false)
                        ));
            } else if (ContainerStateFilter.DENIED_NO_CONTAINER.equals(filterSettings.getContainerState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.DENIED_BY_ADMIN),
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.DENIED_BY_COMPLIANCE)
                        ));
                predicates.add(
                        criteriaBuilder.and(
                                criteriaBuilder.equal(device.get(Device_.containerActive), false)
                        ));
            } else if (ContainerStateFilter.NOT_SUPPORTED.equals(filterSettings.getContainerState())) {
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.equal(device.get(Device_.containerState), ContainerState.NOT_SUPPORTED)
                        ));
            }
        }

        // 6. filter by ssp state
        if (filterSettings.getSspState() != null) {
            predicates.add(
                    criteriaBuilder.equal(device.get(Device_.sspState), filterSettings.getSspState())
            );
        }

        // 7. filter by os platform
        //    split by any type of allowed os (e.g. Android, Windows, IOS and so on)
        if (CollectionUtils.isNotEmpty(filterSettings.getOssAndroid()) ||
                CollectionUtils.isNotEmpty(filterSettings.getOssWp8()) ||
                CollectionUtils.isNotEmpty(filterSettings.getOssWinDesk()) ||
                CollectionUtils.isNotEmpty(filterSettings.getOssIos()) ||
                CollectionUtils.isNotEmpty(filterSettings.getOssAndroidIot()) ||
                CollectionUtils.isNotEmpty(filterSettings.getOssWindowsIot())) {

            // Each OS id list counts only when its platform is marked available. The predicate is
            // added even if ids ends up empty, for example when only Android ids are given and
            // Android is not available.
            List<Long> ids = new ArrayList<>();

            // build a single list of all allowed operation systems
            if (CollectionUtils.isNotEmpty(filterSettings.getOssAndroid()) && filterSettings.isAndroidAvailable()) {
                ids.addAll(filterSettings.getOssAndroid());
            }

            if (CollectionUtils.isNotEmpty(filterSettings.getOssIos()) && filterSettings.isIosAvailable()) {
                ids.addAll(filterSettings.getOssIos());
            }
            if (CollectionUtils.isNotEmpty(filterSettings.getOssAndroidIot()) && filterSettings.isAndroidIotAvailable()) {
                ids.addAll(filterSettings.getOssAndroidIot());
            }
            if (CollectionUtils.isNotEmpty(filterSettings.getOssWindowsIot()) && filterSettings.isWindowsIotAvailable()) {
                ids.addAll(filterSettings.getOssWindowsIot());
            }

            // extend the oss list depending on container state
            if (filterSettings.getContainerState() == null) {
                if (CollectionUtils.isNotEmpty(filterSettings.getOssWp8()) && filterSettings.isWpAvailable()) {
                    ids.addAll(filterSettings.getOssWp8());
                }
                if (CollectionUtils.isNotEmpty(filterSettings.getOssWinDesk()) && filterSettings.isWdAvailable()) {
                    ids.addAll(filterSettings.getOssWinDesk());
                }
            }

            Expression<Long> expression = device.get(Device_.os).get(Os_.osId);
            predicates.add(expression.in(ids));
        }

        // 8. filter by device group
        if (CollectionUtils.isNotEmpty(filterSettings.getDeviceGroups())) {
            Expression<Long> expression = device.get(Device_.deviceGroup).get(DeviceGroup_.deviceGroupId);
            predicates.add(expression.in(filterSettings.getDeviceGroups()));
        }

        // 9. filer by app installed
        if (StringUtils.isNotBlank(filterSettings.getInstalledAppName()) ||
                StringUtils.isNotBlank(filterSettings.getInstalledAppIdentifier())) {

            // Version alone does not start the app filter; name or identifier must be given. Name
            // and identifier are substring matches, version is a prefix match.
            if (filterSettings.isAppInstalled()) {

                // filter by installed apps
                ListJoin<Device, InstalledApp> installedAppJoin = device.join(Device_.installedApps);

                // build up the list of filter criterias for installed apps
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppName())) {
                    predicates.add(criteriaBuilder.like(installedAppJoin.get(InstalledApp_.name), "%" + filterSettings.getInstalledAppName() + "%"));
                }
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppIdentifier())) {
                    predicates.add(criteriaBuilder.like(installedAppJoin.get(InstalledApp_.identifier), "%" + filterSettings.getInstalledAppIdentifier() + "%"));
                }
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppVersion())) {
                    predicates.add(criteriaBuilder.like(installedAppJoin.get(InstalledApp_.version), filterSettings.getInstalledAppVersion() + "%"));
                }

            } else {

                // filter for not installed apps
                Subquery<Device> subquery = criteriaQuery.subquery(Device.class);
                Root<InstalledApp> subRoot = subquery.from(InstalledApp.class);

                subquery.select(subRoot.get(InstalledApp_.device));

                List<Predicate> subPredicates = new ArrayList<>();


                // build up the list of filter criterias for installed apps
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppName())) {
                    subPredicates.add(criteriaBuilder.like(subRoot.get(InstalledApp_.name), "%" + filterSettings.getInstalledAppName() + "%"));
                }
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppIdentifier())) {
                    subPredicates.add(criteriaBuilder.like(subRoot.get(InstalledApp_.identifier), "%" + filterSettings.getInstalledAppIdentifier() + "%"));
                }
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppVersion())) {
                    subPredicates.add(criteriaBuilder.like(subRoot.get(InstalledApp_.version), filterSettings.getInstalledAppVersion() + "%"));
                }

                subquery.where(subPredicates.toArray(new Predicate[0]));

                Expression<Long> expression = device.get(Device_.deviceId);
                predicates.add(criteriaBuilder.not(expression.in(subquery)));
            }
        }

        // 10. filter by installed profile
        if (StringUtils.isNotBlank(filterSettings.getInstalledProfileName())) {

            // filter by installed profiles of the devices
            Subquery<Device> subqueryInstProfile = criteriaQuery.subquery(Device.class);
            Root<InstalledProfile> subRootInstProfile = subqueryInstProfile.from(InstalledProfile.class);

            subqueryInstProfile.select(subRootInstProfile.get(InstalledProfile_.device));

            List<Predicate> subPredicatesInstProfile = new ArrayList<>();
            Predicate instProfileNamePred = criteriaBuilder.like(subRootInstProfile.get(InstalledProfile_.name), "%" +
                    filterSettings.getInstalledProfileName() + "%");
            Expression<Long> expressionInstProfile = device.get(Device_.deviceId);

            // filter by profiles assigned to the devices
            Subquery<Device> subqueryAssObj = criteriaQuery.subquery(Device.class);
            Root subRootAssObj = subqueryAssObj.from(AssignedObject.class);
            subqueryAssObj.select(subRootAssObj.get(AssignedObject_.device).get(Device_.deviceId));

            List<Predicate> subPredicatesAssObj = new ArrayList<>();
            Predicate assObjectNamePred = criteriaBuilder.like(subRootAssObj.get(AssignedObject_.assigned).get
                    (ManagedObject_.name), "%" + filterSettings.getInstalledProfileName() + "%");
            Expression<Long> expressionAssObj = device.get(Device_.deviceId);

            // build up the list of filter criterias for installed profiles
            if (filterSettings.getInstalledProfileVersion() == null) {
                subPredicatesInstProfile.add(instProfileNamePred);
                subPredicatesAssObj.add(assObjectNamePred);
            } else {
                Predicate instProfileVersionPred;
                instProfileVersionPred = criteriaBuilder.like(
                        subRootInstProfile.get(InstalledProfile_.version), filterSettings.getInstalledProfileVersion() +
                                "%");
                subPredicatesInstProfile.add(criteriaBuilder.and(instProfileNamePred, instProfileVersionPred));

                Predicate assObjectVersionPred = criteriaBuilder.like(subRootAssObj.get(AssignedObject_.assigned).get(ManagedObject_.version), filterSettings.getInstalledProfileVersion() +
                        "%");
                subPredicatesAssObj.add(criteriaBuilder.and(assObjectNamePred, assObjectVersionPred));
            }

            // add a filter based on installed and assigned profiles to the base set of predicates
            Predicate notInInstProfileOrAssObject = criteriaBuilder.or(expressionInstProfile.in(subqueryInstProfile),
                    expressionAssObj.in(subqueryAssObj));
            if (filterSettings.isProfileInstalled()) {
                // profile has to be found on the devices (by installed or assigned operations)
                predicates.add(notInInstProfileOrAssObject);
            } else {
                // profile must NOT be found on devices
                predicates.add(criteriaBuilder.not(notInInstProfileOrAssObject));
            }

            // The subquery conditions are set after the outer predicates are built. The query is
            // assembled only at createQuery, so this order is enough.
            subqueryInstProfile.where(subPredicatesInstProfile.toArray(new Predicate[0]));
            subqueryAssObj.where(subPredicatesAssObj.toArray(new Predicate[0]));
        }

        // 11. filter by device property
        if (StringUtils.isNotBlank(filterSettings.getDevicePropertyKey()) ||
                StringUtils.isNotBlank(filterSettings.getDevicePropertyValue())) {

            // With the join, key and value must match the same property. Both are substring
            // matches.
            if (filterSettings.isDevicePropertyPresent()) {

                // Filter by for device that has a specific property
                Join<Device, DeviceProperty> devicePropertiesJoin = device.join(Device_.deviceProperties);

                if (StringUtils.isNotBlank(filterSettings.getDevicePropertyKey())) {
                    predicates.add(criteriaBuilder.like(devicePropertiesJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey), "%" + filterSettings.getDevicePropertyKey() + "%"));
                }
                if (StringUtils.isNotBlank(filterSettings.getDevicePropertyValue())) {
                    predicates.add(criteriaBuilder.like(devicePropertiesJoin.get(DeviceProperty_.value), "%" + filterSettings.getDevicePropertyValue() + "%"));
                }

            } else {

                // Filter for device that does NOT have a specific property
                Subquery<Device> subquery = criteriaQuery.subquery(Device.class);
                Root<DeviceProperty> subRoot = subquery.from(DeviceProperty.class);
                subquery.select(subRoot.get(DeviceProperty_.device));

                List<Predicate> subPredicates = new ArrayList<>();

                if (StringUtils.isNotBlank(filterSettings.getDevicePropertyKey())) {
                    subPredicates.add(criteriaBuilder.like(subRoot.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey), "%" + filterSettings.getDevicePropertyKey() + "%"));
                }
                if (StringUtils.isNotBlank(filterSettings.getDevicePropertyValue())) {
                    subPredicates.add(criteriaBuilder.like(subRoot.get(DeviceProperty_.value), "%" + filterSettings.getDevicePropertyValue() + "%"));
                }

                subquery.where(subPredicates.toArray(new Predicate[0]));

                Expression<Long> expression = device.get(Device_.deviceId);
                predicates.add(criteriaBuilder.not(expression.in(subquery)));

            }
        }

        // 13. filter by last seen date
        if (StringUtils.isNotBlank(filterSettings.getLastSeen())) {
            // lessThan selects devices last seen before the gap. A null lastSeenDate matches only
            // "timestamp_gap_never". An unknown value adds no predicate.
            long currentMillis = System.currentTimeMillis();
            if ("timestamp_gap_few_minutes".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(currentMillis - TimestampConstants.GAP_FEW_MINUTES)));
            } else if ("timestamp_gap_1_hour".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(currentMillis - TimestampConstants.GAP_1_HOUR)));
            } else if ("timestamp_gap_12_hours".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(currentMillis - TimestampConstants.GAP_12_HOURS)));
            } else if ("timestamp_gap_1_day".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(currentMillis - TimestampConstants.GAP_1_DAY)));
            } else if ("timestamp_gap_3_days".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(currentMillis - TimestampConstants.GAP_3_DAYS)));
            } else if ("timestamp_gap_1_week".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(currentMillis - TimestampConstants.GAP_1_WEEK)));
            } else if ("timestamp_gap_1_month".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(currentMillis - TimestampConstants.GAP_1_MONTH)));
            } else if ("timestamp_gap_6_months".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(currentMillis - TimestampConstants.GAP_6_MONTHS)));
            } else if ("timestamp_gap_never".equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.isNull(device.get(Device_.lastSeenDate)));
            }
        }

        // 14. filter by device certificate
        if (StringUtils.isNotBlank(filterSettings.getDeviceCertificateExpiry()) ||
                StringUtils.isNotBlank(filterSettings.getDeviceCertificateIssuer()) ||
                StringUtils.isNotBlank(filterSettings.getDeviceCertificateSubject())) {

            // filter by installed  certificate of the devices
            SetJoin<Device, InstalledCertificate> installedCertsJoin = device.join(Device_.installedCertificates);

            if (StringUtils.isNotBlank(filterSettings.getDeviceCertificateIssuer())) {
                predicates.add(criteriaBuilder.like(installedCertsJoin.get(InstalledCertificate_.issuerDN), "%" + filterSettings.getDeviceCertificateIssuer() + "%"));
            }

            if (StringUtils.isNotBlank(filterSettings.getDeviceCertificateSubject())) {
                predicates.add(criteriaBuilder.like(installedCertsJoin.get(InstalledCertificate_.subjectDN), "%" + filterSettings.getDeviceCertificateSubject() + "%"));
            }


            long currentMillis = System.currentTimeMillis();
            // The L suffix keeps this in long arithmetic. 30 days are 2,592,000,000 ms, which is
            // above Integer.MAX_VALUE (2,147,483,647). 90 days are 7,776,000,000 ms.
            long date30days = 30L * 24 * 60 * 60 * 1000;
            long date90days = 90L * 24 * 60 * 60 * 1000;


            // "0" matches certificates valid until now or earlier. "30" and "90" match
            // certificates still valid now that end within that many days.
            if (CERT_EXPIRED.equals(filterSettings.getDeviceCertificateExpiry())) {
                predicates.add(criteriaBuilder.lessThanOrEqualTo(installedCertsJoin.get(InstalledCertificate_.validTo), new Date(currentMillis)));
            } else if (CERT_EXPIRY_30DAYS.equals(filterSettings.getDeviceCertificateExpiry())) {
                Predicate p1 = criteriaBuilder.lessThanOrEqualTo(installedCertsJoin.get(InstalledCertificate_.validTo), new Date(currentMillis + date30days));
                Predicate p2 = criteriaBuilder.greaterThan(installedCertsJoin.get(InstalledCertificate_.validTo), new Date(currentMillis));
                predicates.add(criteriaBuilder.and(p1, p2));
            } else if (CERT_EXPIRY_90DAYS.equals(filterSettings.getDeviceCertificateExpiry())) {
                Predicate p1 = criteriaBuilder.lessThanOrEqualTo(installedCertsJoin.get(InstalledCertificate_.validTo), new Date(currentMillis + date90days));
                Predicate p2 = criteriaBuilder.greaterThan(installedCertsJoin.get(InstalledCertificate_.validTo), new Date(currentMillis));
                predicates.add(criteriaBuilder.and(p1, p2));
            }
        }

        // define the select statement
        criteriaQuery.select(device)
                .where(predicates.toArray(new Predicate[0])).distinct(true);
        criteriaQuery.orderBy(criteriaBuilder.asc(device.get(Device_.name)));

        // execute the built query ...
        TypedQuery<Device> query = em.createQuery(criteriaQuery);

        return query.getResultList();
    }

    public List<Device> listDevicesOfUser(long userId, long customerId) throws PersistenceOperationException {
        TypedQuery<Device> tq = em.createNamedQuery("device.selectByUserAndCustomerId", Device.class);
        tq.setParameter("userId", userId);
        tq.setParameter("customerId", customerId);

        return tq.getResultList();
    }

    public List<Device> listDevicesOfUser(long userId, long customerId, List<OsPlatform> platforms) throws PersistenceOperationException {
        TypedQuery<Device> tq = em.createNamedQuery("device.selectByUserAndCustomerIdWithPlatform", Device.class);
        tq.setParameter("userId", userId);
        tq.setParameter("customerId", customerId);
        tq.setParameter("platforms", platforms);

        return tq.getResultList();
    }

    public List<Device> listDevicesOfUserAndName(long userId, long customerId, String deviceName) throws PersistenceOperationException {
        TypedQuery<Device> tq = em.createNamedQuery("device.selectByUserAndCustomerIdAndDeviceName", Device.class);
        tq.setParameter("userId", userId);
        tq.setParameter("customerId", customerId);
        tq.setParameter("deviceName", deviceName);

        return tq.getResultList();
    }

    public List<Device> listDevicesForVppDeviceAssignment(long customerId, List<Os> oss) throws PersistenceOperationException {
        TypedQuery<Device> tq = em.createNamedQuery("Device.selectDevicesForVppDeviceassignment", Device.class);
        tq.setParameter("customerId", customerId);
        tq.setParameter("osList", oss);

        return tq.getResultList();
    }

    /**
     * takes all <b>un</b>installable android apps from all devices in a list, which are allowed to uninstall
     *
     * @param deviceIds           list of device ids from which to load the apps
     * @param customerId          id of the customer for which to take the data
     * @return list of unique installed apps
     * @throws PersistenceOperationException if something goes wrong
     */
    public List<InstalledApp> getListOfRemovableAndroidAppsByDevices(List<Long> deviceIds, Long customerId) throws PersistenceOperationException {
        TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_unique_removable_android_apps_by_device_ids", InstalledApp.class);

        tq.setParameter("param1", deviceIds);
        tq.setParameter("param2", customerId);
        tq.setParameter("param3", OsPlatform.android);

        return tq.getResultList();
    }

    /**
     * takes all <b>un</b>installable android apps from all devices from a list of device groups, which are allowed to uninstall
     *
     * @param deviceGroupIds      list of device groups ids from which to load the apps
     * @param customerId          id of the customer for which to take the data
     * @return list of unique installed apps
     * @throws PersistenceOperationException if something goes wrong
     */

    public List<InstalledApp> getListOfRemovableAndroidAppsByDeviceGroups(List<Long> deviceGroupIds, Long customerId) throws
            PersistenceOperationException {
        TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_unique_removable_android_apps_by_device_groups_ids", InstalledApp.class);

        tq.setParameter("param1", deviceGroupIds);
        tq.setParameter("param2", customerId);
        tq.setParameter("param3", OsPlatform.android);

        return tq.getResultList();
    }

    /**
     * takes all <b>un</b>installable iOS apps from all devices in a list, which are allowed to uninstall
     *
     * @param deviceIds           list of device ids from which to load the apps
     * @param customerId          id of the customer for which to take the data
     * @return list of unique installed apps
     * @throws PersistenceOperationException if something goes wrong
     */
    public List<InstalledApp> getListOfRemovableIosAppsByDevices(List<Long> deviceIds, Long customerId) throws PersistenceOperationException {
        TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_unique_removable_ios_apps_by_device_ids", InstalledApp.class);

        tq.setParameter("param1", deviceIds);
        tq.setParameter("param2", customerId);
        tq.setParameter("param3", OsPlatform.ios);

        return tq.getResultList();
    }

    /**
     * takes all <b>un</b>installable iOS apps from all devices from a list of device groups, which are allowed to uninstall
     *
     * @param deviceGroupIds      list of device group ids from which to load the apps
     * @param customerId          id of the customer for which to take the data
     * @return list of unique installed apps
     * @throws PersistenceOperationException if something goes wrong
     */

    public List<InstalledApp> getListOfRemovableIosAppsByDeviceGroups(List<Long> deviceGroupIds, Long customerId) throws
            PersistenceOperationException {
        TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_unique_removable_ios_apps_by_device_group_ids", InstalledApp.class);

        tq.setParameter("param1", deviceGroupIds);
        tq.setParameter("param2", customerId);
        tq.setParameter("param3", OsPlatform.ios);

        return tq.getResultList();
    }

    /**
     * save the provided object and return the newly created db id
     * if the provided object was already existing, the object will be updated and the existing id will be returned
     *
     * @param device    device which should be saved
     * @param modifier  user who make changes
     * @param migration if migration.. Or not
     * @return the database id of the device
     * @throws ExternalServiceIOException           if something goes wrong
     * @throws ExternalServicePreconditionException if precondition not found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Long saveAndGetId(Device device, String modifier, boolean migration)
            throws ExternalServiceIOException, ExternalServicePreconditionException {

        // This calls the four-argument save. For a new device, persist manages the passed instance
        // itself, so the id is read from the argument after the flush.
        save(device, modifier, false, migration);

        // force flush if flush mode is not already set to auto flush
        em.flush();
        return device.getDeviceId();
    }

    @Override
    protected Class<Device> getType() {
        return Device.class;
    }

    public void setEndpointService(EndpointService endpointService) {
        this.endpointService = endpointService;
    }

    public void setCloudUserDAO(CloudUserDAO cloudUserDAO) {
        this.cloudUserDAO = cloudUserDAO;
    }

    /**
     * list devices of customer which have wifi mac adresses matching one of the provided patterns
     *
     * @param customer      filter for customer, or do not filter ...
     * @param macAdresses   list of mac adresses pattern
     * @return list of devices, which wifi mac adresses match one of the provided data
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listDevicesByCustomerAndWifiMacAddresses(Customer customer, List<String> macAdresses) {
        // The first placeholder takes the customer restriction, which stays empty for the MTA
        // customer. The second takes one EXISTS clause per MAC pattern, joined by OR. macAdresses
        // must be non-empty, or the condition is just "()".
        String hql = "SELECT DISTINCT d FROM Device d WHERE %s (%s)";
        String nonMtaSnippet = "";
        if(!customer.isMtaCustomer()) {
            nonMtaSnippet="d.deviceGroup.customer.customerId=:customerId AND";
        }

        String subselects =
                macAdresses.stream()
                        .map(mac -> "EXISTS (SELECT dp.value FROM DeviceProperty dp WHERE dp.device.deviceId = d.deviceId " +
                                "AND dp.id.propertyKey='Wi-Fi MAC address' AND dp.value LIKE :param" + macAdresses.indexOf(mac) + ")")
                        .collect(Collectors.joining(" OR "));

        hql = String.format(hql, nonMtaSnippet, subselects);

        TypedQuery<Device> tq = em.createQuery(hql, Device.class);
        for (String macAdress : macAdresses) {
            String paramName = "param" + macAdresses.indexOf(macAdress);
            // Each value is prepared by DeviceUtils before binding and is matched with LIKE.
            String param = DeviceUtils.prepareMacAdressForInStatement(macAdress);
            tq.setParameter(paramName, param);
        }

        if (!customer.isMtaCustomer()) {
            tq.setParameter("customerId", customer.getCustomerId());
        }

        return tq.getResultList();
    }

    /**
     * lists all devices of a user an a customer, which is limited by filter options
     *
     * @param customer customer owning the devices
     * @param user  user owning the devices
     * @param filterOptions limit the collection
     * @return list of devices, if something went wrong, the list is empty
     */
    @SuppressWarnings("unused")
    public List<Device> listDevicesByCustomerAndUserAndFilterOptions(Customer customer, User user,
                                                                     FilterAndPaginationOptions filterOptions) {
        // Any exception is logged and returns an empty list, so callers cannot tell a failure from
        // no devices.
        List<Device> resultList = new ArrayList<>();
        CriteriaBuilder builder = em.getCriteriaBuilder();

        try {
            CriteriaQuery<Device> criteria = builder.createQuery(Device.class);
            Root<Device> root = criteria.from(Device.class);

            Order orderBy = getOrderBy(root, filterOptions, builder);

            criteria.select(root);
            // The conjunction is an always-true start that the following conditions are and-ed
            // onto.
            Predicate predicate = builder.conjunction();
            predicate = builder.and(predicate, builder.equal(root.get(Device_.deviceGroup).get(DeviceGroup_.customer), customer));
            predicate = builder.and(predicate, builder.equal(root.get(Device_.user), user));

            if (StringUtils.isNotBlank(filterOptions.getFilterText())) {
                predicate = builder.and(predicate, builder.like(root.get(Device_.name), "%" + filterOptions.getFilterText() + "%" ));
            }
            criteria.where(predicate);

            // add the order by statements to the query
            if (orderBy != null) {
                criteria.orderBy(orderBy);
            }

            // Offset and limit come directly from the filter options.
            resultList = em.createQuery(criteria)
                    .setFirstResult(filterOptions.getOffset())
                    .setMaxResults(filterOptions.getLimit())
                    .getResultList();

        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "could not list devices for user, customer and deviceFilterAndPaginationOptions", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
        return resultList;
    }

    /**
     * builds the order by argument {@link Order} from the provided {@link FilterAndPaginationOptions}
     * @param root query root of the type {@link Device}
     * @param filterOptions sort instructions
     * @param builder query builder
     * @return order by statement
     */
    @SuppressWarnings("rawtypes")
    Order getOrderBy(Root<Device> root, FilterAndPaginationOptions filterOptions, CriteriaBuilder builder) {
        // root.get throws for a field that is not an attribute of Device. That is logged and
        // yields null, so the list stays unsorted. isSortDirection true means ascending.
        Order orderBy = null;
        String fieldName = filterOptions.getSortField();
        if (fieldName != null) {
            try {
                Path<?> orderByPath = root.get(fieldName);
                orderBy = filterOptions.isSortDirection() ? builder.asc(orderByPath) : builder.desc(orderByPath);
            } catch (Exception e) {
                LOGGER.warn(String.format("%s: %s", "could not sort list devices of user, customer and deviceFilterAndPaginationOptions with sort field '" + filterOptions.getSortField() + "'", e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }
        }
        return orderBy;
    }

    /**
     * build a select query, which finds all devices for a specific customer,
     * where an installed certificate is still valid
     * @param customer   customer
     * @return list of devices or an empty list
     */
    @SuppressWarnings("unused")
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listDevicesHavingInstalledCertificateNotExpired(Customer customer) {
        // Certificates are compared against the time of the call.
        Date now = new Date();
        TypedQuery<Device> tq = em.createNamedQuery("Device.select_devices_having_cert_not_expired", Device.class);
        tq.setParameter("param1", now);
        tq.setParameter("param2", customer.getCustomerId());

        return tq.getResultList();
    }

    public boolean checkProfileForUninstallExists(Long customerId, OsPlatform platform) {
        TypedQuery<Long> tq = em.createNamedQuery("AndroidProfile.count_all_installedprofiles_by_customer_id", Long.class);
        tq.setParameter("param1", platform);
        tq.setParameter("param2", customerId);

        // True when the count from the named query is at least one.
        return tq.getSingleResult() > 0;
    }
}
