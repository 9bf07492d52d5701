/*
 * Reads Device records and related installed apps, installed profiles and device properties
 * through JPA. Most methods create one named query, bind their arguments under the parameter-name
 * constants and return its single count or its result list. listFilteredDevices instead builds a
 * Criteria API query from a DeviceFilterSettings object, ANDing one predicate per filter that is
 * set. The stateless bean keeps no state besides the container-injected EntityManager, so its
 * methods can be called in any order. The class-level NOT_SUPPORTED attribute runs methods outside
 * a container transaction unless a method is marked REQUIRED, which joins the caller's transaction
 * or starts one.
 */
package com.dalvavio.mobilecontrol.server.device;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject_;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.Customer_;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp_;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile_;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup_;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.Os_;
import com.dalvavio.mobilecontrol.server.tools.TimestampConstants;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Session Bean implementation class DeviceList
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class})
public class DeviceList implements Serializable {

    private static final long serialVersionUID = 5441749170236504396L;

    // Parameter names shared by the named queries; each must equal a name declared in the query
    // text, otherwise JPA's setParameter throws IllegalArgumentException.
    final static String PARAM_ONE = "param1";
    final static String PARAM_TWO = "param2";
    final static String PARAM_THREE = "param3";
    // userId and customerId are used by the newer queries in place of the param1/param2 style, so
    // which constant to bind depends on the query being run.
    final static String USER_ID = "userId";
    final static String CUSTOMER_ID = "customerId";
    final static String PROP_VALUE2 = "propValue2";
    final static String PROP_KEY2 = "propKey2";
    final static String PROP_VALUE1 = "propValue1";
    final static String PROP_KEY1 = "propKey1";
    final static String DEVICE_NAME = "deviceName";
    final static String CUSTOMER_NAME = "customerName";
    final static String OS_LIST = "osList";

    // Injected by the container; with NOT_SUPPORTED and no transaction, entities loaded by a query
    // are detached once the call returns, so lazily loaded relations may not be reachable
    // afterwards.
    @PersistenceContext
    private EntityManager em;

    // EJB session bean classes need a public no-argument constructor so the container can create
    // pool instances.
    public DeviceList() {
    }

    // Binds no parameter and returns the raw Number, so the caller chooses the width and no
    // narrowing happens here.
    public Number countDevices() {
        TypedQuery<Number> tq = em.createNamedQuery("Device.countAll",
                Number.class);
        return tq.getSingleResult();
    }

    // The customer id goes to param1. intValue narrows the count, so a count above
    // Integer.MAX_VALUE would wrap to a negative int.
    public int countDevices(long customerId) {
        TypedQuery<Number> tq = em.createNamedQuery("Device.count",
                Number.class);
        tq.setParameter(PARAM_ONE, customerId);
        return tq.getSingleResult().intValue();
    }

    // Binds under the customerId name rather than param1; a null id is passed to the query
    // unchanged.
    public int countAssignedDevicesToCustomer(final Long customerId) {
        final TypedQuery<Number> tq = em.createNamedQuery("Device.countAssignedToUser",
                Number.class);
        tq.setParameter(CUSTOMER_ID, customerId);
        return tq.getSingleResult().intValue();
    }

    // Both ids are bound by name; the count is narrowed to int as in the other int-returning
    // counters.
    public int countDevicesOfUser(Long customerId, Long userId) {
        final TypedQuery<Number> typedQuery = em.createNamedQuery("Device.countOfSpecifiedUser", Number.class);
        typedQuery.setParameter(CUSTOMER_ID, customerId);
        typedQuery.setParameter(USER_ID, userId);
        return typedQuery.getSingleResult().intValue();
    }

    // Returns full Device entities of one customer, the customer id bound as param1.
    public List<Device> list(Long customerId)
            throws PersistenceOperationException,
            ConcurrentModificationException {
        TypedQuery<Device> tq = em.createNamedQuery("Device.selectAll",
                Device.class);
        tq.setParameter(PARAM_ONE, customerId);

        return tq.getResultList();
    }

    // Same customer scoping as list, but selects only the ids, so no Device entities are loaded.
    public List<Long> listIds(Long customerId)
            throws PersistenceOperationException,
            ConcurrentModificationException {
        TypedQuery<Long> tq = em.createNamedQuery("Device.selectAllIdsByCustomerId",
                Long.class);
        tq.setParameter(PARAM_ONE, customerId);

        return tq.getResultList();
    }

    // REQUIRED makes this run in a transaction. The whole id list is bound as one value to param1,
    // so the named query must accept a collection-valued parameter.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listDevicesByIds(List<Long> deviceIds)
            throws PersistenceOperationException,
            ConcurrentModificationException {
        TypedQuery<Device> tq = em.createNamedQuery("Device.selectByDeviceIds",
                Device.class);
        tq.setParameter(PARAM_ONE, deviceIds);

        return tq.getResultList();
    }

    // Like listDevicesByIds but also binds the customer id as param2, so the query can restrict
    // the given ids to one customer.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listDevicesByDeviceIdAndCustomerId(List<Long> deviceIds,
                                                           Long customerId)
            throws PersistenceOperationException,
            ConcurrentModificationException {
        TypedQuery<Device> tq = em.createNamedQuery("Device.selectByDeviceIdsAndCustomerId",
                Device.class);
        tq.setParameter(PARAM_ONE, deviceIds);
        tq.setParameter(PARAM_TWO, customerId);

        return tq.getResultList();
    }

    // Customer.MTA_CUSTOMER_ID selects the query without a customer parameter; every other id,
    // including null, takes the customer-scoped branch.
    public List<DeviceProperty> listMacAddresses(Long customerId) {
        if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            TypedQuery<DeviceProperty> tq = em
                    .createNamedQuery("DeviceProperty.selectAllMac",
                            DeviceProperty.class);
            return tq.getResultList();
        } else {
            TypedQuery<DeviceProperty> tq = em.createNamedQuery(
                    "DeviceProperty.selectAllMacByCustomer",
                    DeviceProperty.class);
            // Only this branch binds param1, because the other named query declares no parameter.
            tq.setParameter(PARAM_ONE, customerId);
            return tq.getResultList();
        }
    }

    // Although the query name starts with DeviceProperty, the result type is Device; key and value
    // are bound as param1 and param2 in that order.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listDevicesWithPropertyLowerValue(String propKey,
                                                          String propValue) throws PersistenceOperationException,
            ConcurrentModificationException {

        TypedQuery<Device> tq = em.createNamedQuery(
                "DeviceProperty.selectByKeyAndLowerValue", Device.class);
        tq.setParameter(PARAM_ONE, propKey);
        tq.setParameter(PARAM_TWO, propValue);

        return tq.getResultList();
    }

    // Returns the raw Number from the count query; key and value go to param1 and param2.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Number countDevicesWithPropertyValue(String propKey,
                                                String propValue) {

        TypedQuery<Number> tq = em.createNamedQuery(
                "DeviceProperty.countByKeyAndValue", Number.class);
        tq.setParameter(PARAM_ONE, propKey);
        tq.setParameter(PARAM_TWO, propValue);

        return tq.getSingleResult();
    }

    // The customer id is bound as param3, after key and value, even though it is the first method
    // argument; swapping the constants would bind mismatched types.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Number countDevicesWithPropertyValueForCustomer(Long customerId,
                                                           String propKey, String propValue) {

        TypedQuery<Number> tq = em.createNamedQuery(
                "DeviceProperty.countByKeyAndValueAndCustomer", Number.class);
        tq.setParameter(PARAM_ONE, propKey);
        tq.setParameter(PARAM_TWO, propValue);
        tq.setParameter(PARAM_THREE, customerId);

        return tq.getSingleResult();
    }

    /**
     * get installed app by platform
     */
    public List<InstalledApp> listInstalledAppsByPlatform(Long customerId,
                                                          OsPlatform platform) {
        // For Customer.MTA_CUSTOMER_ID only the platform is bound, as param1; for other customers
        // the customer id takes param1 and the platform moves to param2.
        if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            TypedQuery<InstalledApp> tq = em.createNamedQuery(
                    "InstalledApp.select_unique_mta_by_platform",
                    InstalledApp.class);
            tq.setParameter(PARAM_ONE, platform);

            return tq.getResultList();
        } else {
            TypedQuery<InstalledApp> tq = em.createNamedQuery(
                    "InstalledApp.select_unique_by_platform",
                    InstalledApp.class);
            tq.setParameter(PARAM_ONE, customerId);
            tq.setParameter(PARAM_TWO, platform);

            return tq.getResultList();
        }

    }

    public List<InstalledProfile> listInstalledProfilesByPlatform(
            Long customerId, OsPlatform platform) {
        // Same split as listInstalledAppsByPlatform; the query names are looked up exactly as
        // written, so they must match the declared named queries letter for letter.
        if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            TypedQuery<InstalledProfile> tq = em
                    .createNamedQuery(
                            "InstaledProfile.select_all_mta_by_platform",
                            InstalledProfile.class);
            tq.setParameter(PARAM_ONE, platform);
            return tq.getResultList();
        } else {
            TypedQuery<InstalledProfile> tq = em.createNamedQuery(
                    "InstaledProfile.select_all_by_platform",
                    InstalledProfile.class);
            tq.setParameter(PARAM_ONE, customerId);
            tq.setParameter(PARAM_TWO, platform);
            return tq.getResultList();
        }
    }

    public List<InstalledProfile> listInstalledProvisioningProfiles(
            Long customerId, Boolean isProvisioningProfile) {
        // The Boolean flag is passed through as is, so a null reaches the query as a null
        // parameter; its position is param1 or param2 depending on the branch.
        if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            TypedQuery<InstalledProfile> tq = em
                    .createNamedQuery(
                            "InstaledProfile.select_all_mta_ios_provisioning_profiles",
                            InstalledProfile.class);
            tq.setParameter(PARAM_ONE, isProvisioningProfile);
            return tq.getResultList();
        } else {
            TypedQuery<InstalledProfile> tq = em.createNamedQuery(
                    "InstaledProfile.select_all_ios_provisioning_profiles",
                    InstalledProfile.class);
            tq.setParameter(PARAM_ONE, customerId);
            tq.setParameter(PARAM_TWO, isProvisioningProfile);
            return tq.getResultList();
        }
    }

    // Builds one Device query whose WHERE clause is the AND of a customer restriction plus one
    // predicate per filter field that is set; a null field adds nothing. Results are distinct and
    // sorted by device name.
    public List<Device> listFilteredDevices(Long customerId,
                                            DeviceFilterSettings filterSettings)
            throws PersistenceOperationException,
            ConcurrentModificationException {

        // create predicates list
        CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
        // The query selects Device and uses a single root, so every filter below is applied to the
        // same device row.
        CriteriaQuery<Device> criteriaQuery =
                criteriaBuilder.createQuery(Device.class);
        Root<Device> device = criteriaQuery.from(Device.class);

        // Collected predicates are combined with AND when passed to where at the end.
        List<Predicate> predicates = new ArrayList<>();
        // Always added first, so even an empty filter returns only devices whose device group
        // belongs to the given customer.
        predicates.add(criteriaBuilder.equal(device.get(Device_.deviceGroup)
                .get(DeviceGroup_.customer).get(Customer_.customerId),
                customerId));

        // add filter for managed state
        if (filterSettings.getManagedState() != null) {
            // Choosing notManaged widens the match to five states: notManaged, decommissioned,
            // wiped, checkedOut and enrolling. Any other state is matched exactly.
            if (filterSettings.getManagedState().equals(
                    ManagedState.notManaged)) {
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.equal(device.get(Device_.managedState),
                                ManagedState.notManaged),
                        criteriaBuilder.equal(device.get(Device_.managedState),
                                ManagedState.decommissioned),
                        criteriaBuilder.equal(device.get(Device_.managedState),
                                ManagedState.wiped),
                        criteriaBuilder.equal(device.get(Device_.managedState),
                                ManagedState.checkedOut),
                        criteriaBuilder.equal(device.get(Device_.managedState),
                                ManagedState.enrolling)));
            } else {
                predicates.add(criteriaBuilder.equal(
                        device.get(Device_.managedState),
                        filterSettings.getManagedState()));
            }
        }

        // compliant, complianceViolationSeverity, deviceOwner and sspState are plain equality
        // filters.
        if (filterSettings.getCompliant() != null) {
            predicates.add(criteriaBuilder.equal(
                    device.get(Device_.compliant),
                    filterSettings.getCompliant()));
        }

        if (filterSettings.getComplianceViolationSeverity() != null) {
            predicates.add(criteriaBuilder.equal(
                    device.get(Device_.complianceViolationSeverity),
                    filterSettings.getComplianceViolationSeverity()));
        }

        if (filterSettings.getDeviceOwner() != null) {
            predicates.add(criteriaBuilder.equal(
                    device.get(Device_.deviceOwner),
                    filterSettings.getDeviceOwner()));
        }

        // Only ALLOWED_BY_ADMIN and DENIED_BY_ADMIN add a predicate. Each also matches its
        // BY_COMPLIANCE counterpart, so allowed covers both ways a device became allowed. Any
        // other EAS value adds no restriction.
        if (filterSettings.getEasState() != null) {
            if (EASState.ALLOWED_BY_ADMIN.equals(filterSettings.getEasState())) {
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.equal(device.get(Device_.easState),
                                EASState.ALLOWED_BY_ADMIN),
                        criteriaBuilder.equal(device.get(Device_.easState),
                                EASState.ALLOWED_BY_COMPLIANCE)));
            } else if (EASState.DENIED_BY_ADMIN
                    .equals(filterSettings.getEasState())) {
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.equal(device.get(Device_.easState),
                                EASState.DENIED_BY_ADMIN),
                        criteriaBuilder.equal(device.get(Device_.easState),
                                EASState.DENIED_BY_COMPLIANCE)));
            }
        }

        // Same widening rule as the EAS state, applied to nacState.
        if (filterSettings.getNacState() != null) {
            if (NACState.ALLOWED_BY_ADMIN.equals(filterSettings.getNacState())) {
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.equal(device.get(Device_.nacState),
                                NACState.ALLOWED_BY_ADMIN),
                        criteriaBuilder.equal(device.get(Device_.nacState),
                                NACState.ALLOWED_BY_COMPLIANCE)));
            } else if (NACState.DENIED_BY_ADMIN
                    .equals(filterSettings.getNacState())) {
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.equal(device.get(Device_.nacState),
                                NACState.DENIED_BY_ADMIN),
                        criteriaBuilder.equal(device.get(Device_.nacState),
                                NACState.DENIED_BY_COMPLIANCE)));
            }
        }

        // Same widening rule again, applied to smeState.
        if (filterSettings.getSmeState() != null) {
            if (SMEState.ALLOWED_BY_ADMIN.equals(filterSettings.getSmeState())) {
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.equal(device.get(Device_.smeState),
                                SMEState.ALLOWED_BY_ADMIN),
                        criteriaBuilder.equal(device.get(Device_.smeState),
                                SMEState.ALLOWED_BY_COMPLIANCE)));
            } else if (SMEState.DENIED_BY_ADMIN
                    .equals(filterSettings.getSmeState())) {
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.equal(device.get(Device_.smeState),
                                SMEState.DENIED_BY_ADMIN),
                        criteriaBuilder.equal(device.get(Device_.smeState),
                                SMEState.DENIED_BY_COMPLIANCE)));
            }
        }

        if (filterSettings.getSspState() != null) {
            predicates.add(criteriaBuilder.equal(
                    device.get(Device_.sspState),
                    filterSettings.getSspState()));
        }

        // The OS filter applies only if at least one of the four per-platform id lists is
        // non-empty. Without this check an IN over an empty list would be built.
        if ((filterSettings.getOssAndroid() != null && !filterSettings
                .getOssAndroid().isEmpty())
                || (filterSettings.getOssWp8() != null && !filterSettings
                .getOssWp8().isEmpty())
                || (filterSettings.getOssWinDesk() != null && !filterSettings
                .getOssWinDesk().isEmpty())
                || (filterSettings.getOssIos() != null && !filterSettings
                .getOssIos().isEmpty())) {

            // Ids from all four lists are merged, so a device matches if its OS is in any of them;
            // for example Android ids 3 and 4 plus iOS id 9 give os.osId IN (3, 4, 9).
            List<Long> ids = new ArrayList<>();
            if (filterSettings.getOssAndroid() != null) {
                ids.addAll(filterSettings.getOssAndroid());
            }
            // Each list is null-checked separately because the guard above only proves that one of
            // them is non-empty.
            if (filterSettings.getOssWp8() != null) {
                ids.addAll(filterSettings.getOssWp8());
            }
            if (filterSettings.getOssWinDesk() != null) {
                ids.addAll(filterSettings.getOssWinDesk());
            }
            if (filterSettings.getOssIos() != null) {
                ids.addAll(filterSettings.getOssIos());
            }

            Expression<Long> expression =
                    device.get(Device_.os).get(Os_.osId);
            predicates.add(expression.in(ids));
        }

        // The platform filter is ANDed with the OS id filter; ids from another platform then match
        // nothing.
        if (filterSettings.getOsPlatform() != null) {
            predicates.add(criteriaBuilder.equal(device.get(Device_.os).get(Os_.platform),
                    filterSettings.getOsPlatform()));
        }

        // Device groups are matched by id with IN, and an empty list is skipped like null.
        if (filterSettings.getDeviceGroups() != null
                && !filterSettings.getDeviceGroups().isEmpty()) {

            Expression<Long> expression =
                    device.get(Device_.deviceGroup)
                            .get(DeviceGroup_.deviceGroupId);
            predicates.add(expression.in(filterSettings.getDeviceGroups()));
        }

        // The app filter only activates if a name or an identifier is given; a version alone is
        // ignored. appInstalled then chooses between requiring a matching app and excluding
        // devices that have one.
        if (filterSettings.getInstalledAppName() != null
                || filterSettings.getInstalledAppIdentifier() != null) {
            if (filterSettings.isAppInstalled()) {
                // app is installed: the device need the selected app (name and
                // identifier)
                ListJoin<Device, InstalledApp> installedAppJoin =
                        device.join(Device_.installedApps);
                if (filterSettings.getInstalledAppName() != null) {
                    // Name and identifier use contains-matching with % on both sides, so "mail"
                    // matches "Gmail". Any % or _ in the input act as LIKE wildcards.
                    predicates
                            .add(criteriaBuilder.like(
                                    installedAppJoin.get(InstalledApp_.name),
                                    "%"
                                            + filterSettings
                                            .getInstalledAppName() + "%"));
                }
                if (filterSettings.getInstalledAppIdentifier() != null) {
                    predicates.add(criteriaBuilder.like(
                            installedAppJoin.get(InstalledApp_.identifier),
                            "%" + filterSettings.getInstalledAppIdentifier()
                                    + "%"));
                }
                if (filterSettings.getInstalledAppVersion() != null) {
                    // The version uses prefix matching only: "2.1" matches "2.1.3" but not "12.1".
                    predicates.add(criteriaBuilder.like(
                            installedAppJoin.get(InstalledApp_.version),
                            filterSettings.getInstalledAppVersion() + "%"));
                }
            } else {
                // app is not installed: exclude devices having a matching app
                Subquery<Device> subquery = criteriaQuery.subquery(Device.class);
                Root<InstalledApp> subRoot = subquery.from(InstalledApp.class);
                subquery.select(subRoot.get(InstalledApp_.device));

                List<Predicate> subPredicates = new ArrayList<>();
                if (filterSettings.getInstalledAppName() != null) {
                    subPredicates
                            .add(criteriaBuilder.like(
                                    subRoot.get(InstalledApp_.name),
                                    "%"
                                            + filterSettings
                                            .getInstalledAppName() + "%"));
                }
                if (filterSettings.getInstalledAppIdentifier() != null) {
                    subPredicates
                            .add(criteriaBuilder.like(
                                    subRoot.get(InstalledApp_.identifier),
                                    "%"
                                            + filterSettings
                                            .getInstalledAppIdentifier() + "%"));
                }
                if (filterSettings.getInstalledAppVersion() != null) {
                    subPredicates
                            .add(criteriaBuilder.like(
                                    subRoot.get(InstalledApp_.version),
                                    filterSettings.getInstalledAppVersion() + "%"));
                }

                subquery.where(subPredicates.toArray(new Predicate[]{}));

                Expression<Long> expression =
                        device.get(Device_.deviceId);
                // NOT IN over the subquery keeps devices with no such app, including devices with
                // no installed apps at all.
                Predicate predicate =
                        criteriaBuilder.not(expression.in(subquery));
                predicates.add(predicate);
            }
        }

        // A profile counts as present if a matching InstalledProfile exists or an AssignedObject
        // whose assigned object has a matching name (and version); profileInstalled then keeps or
        // negates that combined test.
        if (filterSettings.getInstalledProfileName() != null) {
            // a profile counts as present if it is installed or assigned
            Subquery<Device> subqueryInstProfile =
                    criteriaQuery.subquery(Device.class);
            Root<InstalledProfile> subRootInstProfile =
                    subqueryInstProfile.from(InstalledProfile.class);
            subqueryInstProfile.select(subRootInstProfile
                    .get(InstalledProfile_.device));

            List<Predicate> subPredicatesInstProfile = new ArrayList<>();
            // Same contains-matching on the profile name as the app filters; the same search text
            // is reused for the assigned object below.
            Predicate instProfileNamePred =
                    criteriaBuilder.like(
                            subRootInstProfile.get(InstalledProfile_.name),
                            "%" + filterSettings.getInstalledProfileName()
                                    + "%");
            Expression<Long> expressionInstProfile =
                    device.get(Device_.deviceId);

            Subquery<Device> subqueryAssObj =
                    criteriaQuery.subquery(Device.class);
            // This second subquery selects device ids from assigned objects, so a device can match
            // through assignment even before the profile shows up as installed.
            Root subRootAssObj = subqueryAssObj.from(AssignedObject.class);
            subqueryAssObj.select(subRootAssObj.get(AssignedObject_.device).get(
                    Device_.deviceId));

            List<Predicate> subPredicatesAssObj = new ArrayList<>();
            Predicate assObjectNamePred =
                    criteriaBuilder.like(
                            subRootAssObj.get(AssignedObject_.assigned).get(
                                    ManagedObject_.name),
                            "%" + filterSettings.getInstalledProfileName()
                                    + "%");
            Expression<Long> expressionAssObj =
                    device.get(Device_.deviceId);

            // Without a version only the name predicates are used; with a version, name and
            // version prefix must both hold on the same profile or assigned object.
            if (filterSettings.getInstalledProfileVersion() == null) {
                subPredicatesInstProfile.add(instProfileNamePred);
                subPredicatesAssObj.add(assObjectNamePred);
            } else {
                Predicate instProfileVersionPred =
                        criteriaBuilder.like(
                                subRootInstProfile.get(InstalledProfile_.version),
                                filterSettings.getInstalledProfileVersion()
                                        + "%");
                subPredicatesInstProfile.add(criteriaBuilder.and(
                        instProfileNamePred, instProfileVersionPred));
                Predicate assObjectVersionPred = criteriaBuilder
                        .like(subRootAssObj.get(AssignedObject_.assigned).get(
                                ManagedObject_.version),
                                filterSettings.getInstalledProfileVersion()
                                        + "%");
                subPredicatesAssObj.add(criteriaBuilder.and(assObjectNamePred,
                        assObjectVersionPred));
            }

            // OR over the two subqueries: a device matches if either source contains the profile.
            Predicate inInstProfileOrAssObject =
                    criteriaBuilder.or(expressionInstProfile
                                    .in(subqueryInstProfile),
                            expressionAssObj.in(subqueryAssObj));

            if (filterSettings.isProfileInstalled()) {
                predicates.add(inInstProfileOrAssObject);
            } else {
                // Negating the OR keeps only devices that have the profile neither installed nor
                // assigned.
                predicates.add(criteriaBuilder.not(inInstProfileOrAssObject));
            }

            // The subquery WHERE clauses are set after they are referenced in the predicate; this
            // works because the Criteria query is only turned into SQL later, in createQuery.
            subqueryInstProfile.where(subPredicatesInstProfile
                    .toArray(new Predicate[]{}));
            subqueryAssObj.where(subPredicatesAssObj
                    .toArray(new Predicate[]{}));
        }

        // Key and value are both tested on one joined property row, so they must match the same
        // property, not one property's key and another's value.
        if (filterSettings.getDevicePropertyKey() != null
                || filterSettings.getDevicePropertyValue() != null) {
            Join<Device, DeviceProperty> devicePropertiesJoin =
                    device.join(Device_.deviceProperties);
            if (filterSettings.getDevicePropertyKey() != null) {
                // The key is read from the embedded composite id, DeviceProperty_.id.propertyKey,
                // and contains-matched like the value.
                predicates.add(criteriaBuilder.like(devicePropertiesJoin
                        .get(DeviceProperty_.id).get(
                                DevicePropertyPK_.propertyKey), "%"
                        + filterSettings.getDevicePropertyKey() + "%"));
            }
            if (filterSettings.getDevicePropertyValue() != null) {
                predicates.add(criteriaBuilder.like(devicePropertiesJoin
                        .get(DeviceProperty_.value),
                        "%" + filterSettings.getDevicePropertyValue() + "%"));
            }
        }

        // The current time is read once so that both ends of each window use the same instant.
        // Each bucket string maps to a window of lastSeenDate measured back from now; an unknown
        // string adds no predicate.
        if (filterSettings.getLastSeen() != null) {
            long currentMillis = System.currentTimeMillis();
            if ("timestamp_gap_few_minutes"
                    .equals(filterSettings.getLastSeen())) {
                // The "few minutes" bucket keeps devices seen within the last hour, that is with
                // lastSeenDate after now minus GAP_1_HOUR.
                predicates.add(criteriaBuilder.greaterThan(                //above gap_1_hour
                        device.get(Device_.lastSeenDate), new Date(currentMillis
                                - TimestampConstants.GAP_1_HOUR)));
            } else if ("timestamp_gap_1_hour"
                    .equals(filterSettings.getLastSeen())) {                   //from 12_hours far to gap_1_hour far
                // Example: at 12:00 the bucket "timestamp_gap_1_hour" keeps devices last seen
                // between 00:00 and 11:00, both ends included, because SQL BETWEEN is inclusive.
                predicates
                        .add(criteriaBuilder.between(
                                device.get(Device_.lastSeenDate), new Date(
                                        currentMillis
                                                - TimestampConstants.GAP_12_HOURS),
                                new Date(currentMillis
                                        - TimestampConstants.GAP_1_HOUR)));
            } else if ("timestamp_gap_12_hours"                //from 1_day far to gap_12_hours far
                    .equals(filterSettings.getLastSeen())) {
                // The lower bound is always the next larger gap and the upper bound this bucket's
                // gap, so the windows line up one after the other going back in time.
                predicates.add(criteriaBuilder.between(
                        device.get(Device_.lastSeenDate), new Date(
                                currentMillis - TimestampConstants.GAP_1_DAY),
                        new Date(currentMillis
                                - TimestampConstants.GAP_12_HOURS)));
            } else if ("timestamp_gap_1_day"                   //from 3_days far to gap_1_day far
                    .equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.between(
                        device.get(Device_.lastSeenDate), new Date(
                                currentMillis - TimestampConstants.GAP_3_DAYS),
                        new Date(currentMillis
                                - TimestampConstants.GAP_1_DAY)));
            } else if ("timestamp_gap_3_days"                  //from 1_week far to gap_3_days far
                    .equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.between(
                        device.get(Device_.lastSeenDate), new Date(
                                currentMillis - TimestampConstants.GAP_1_WEEK),
                        new Date(currentMillis
                                - TimestampConstants.GAP_3_DAYS)));
            } else if ("timestamp_gap_1_week"                  //from 1_month far to gap_1_week far
                    .equals(filterSettings.getLastSeen())) {
                predicates.add(criteriaBuilder.between(
                        device.get(Device_.lastSeenDate), new Date(
                                currentMillis - TimestampConstants.GAP_1_MONTH),
                        new Date(currentMillis
                                - TimestampConstants.GAP_1_WEEK)));
            } else if ("timestamp_gap_1_month"                  //older than gap_1_month
                    .equals(filterSettings.getLastSeen())) {
                // The month bucket is open-ended: any lastSeenDate before now minus GAP_1_MONTH
                // matches.
                predicates.add(criteriaBuilder.lessThan(device.get(Device_.lastSeenDate), new Date(
                                currentMillis - TimestampConstants.GAP_1_MONTH)));
            } else if ("timestamp_gap_never"
                    .equals(filterSettings.getLastSeen())) {
                // "never" matches devices whose lastSeenDate is null; none of the time windows can
                // match those rows.
                predicates.add(criteriaBuilder.isNull(
                        device.get(Device_.lastSeenDate)));
            }
        }

        // distinct(true) is needed because the app and property joins can return the same device
        // once per matching joined row.
        criteriaQuery.select(device).where(predicates.toArray(new Predicate[]{}))
                .distinct(true);
        // Sorting by name makes the order stable for callers that display or page through the
        // list.
        criteriaQuery
                .orderBy(criteriaBuilder.asc(device.get(Device_.name)));
        // Only here is the Criteria tree turned into an executable query, after all predicates and
        // both subquery WHERE clauses are set.
        TypedQuery<Device> query = em.createQuery(criteriaQuery);

        return query.getResultList();
    }

    // Binds five named parameters, the customer name and two key/value pairs. The pairing of
    // PROP_KEY1 with PROP_VALUE1 and PROP_KEY2 with PROP_VALUE2 must stay as is.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Device> listByTwoPropertiesAndCustomerName(String customerName,
                                                           String propKey1, String propValue1, String propKey2, String propValue2)
            throws PersistenceOperationException,
            ConcurrentModificationException {

        TypedQuery<Device> tq = em
                .createNamedQuery(
                        "Device.selectByTwoPropertiesAndCustomerName",
                        Device.class);
        tq.setParameter(CUSTOMER_NAME, customerName);
        tq.setParameter(PROP_KEY1, propKey1);
        tq.setParameter(PROP_VALUE1, propValue1);
        tq.setParameter(PROP_KEY2, propKey2);
        tq.setParameter(PROP_VALUE2, propValue2);

        return tq.getResultList();
    }

    /**
     * Returns a list of devices that the given user has.
     *
     * @param userId     the id of the actual user
     * @param customerId the id of the customer
     * @return a list with devices
     */
    public List<Device> listDevicesOfUser(long userId, long customerId) {

        // Named queries are looked up by exact, case-sensitive name; this one begins with
        // lowercase "device.", unlike most of the others.
        TypedQuery<Device> typedQuery = em
                .createNamedQuery("device.selectByUserAndCustomerId", Device.class);
        typedQuery.setParameter(USER_ID, userId);
        typedQuery.setParameter(CUSTOMER_ID, customerId);

        return typedQuery.getResultList();
    }

    /**
     * Returns a list of devices that the given user has with the given device name.
     *
     * @param userId     the id of the actual user
     * @param customerId the id of the customer
     * @param deviceName the name of the device
     * @return a list with devices
     */
    public List<Device> listDevicesOfUserAndName(long userId, long customerId,
                                                 String deviceName) {

        // Adds the device name as a third named parameter to the user and customer lookup used by
        // listDevicesOfUser.
        TypedQuery<Device> typedQuery = em.createNamedQuery(
                "device.selectByUserAndCustomerIdAndDeviceName", Device.class);
        typedQuery.setParameter(USER_ID, userId);
        typedQuery.setParameter(CUSTOMER_ID, customerId);
        typedQuery.setParameter(DEVICE_NAME, deviceName);

        return typedQuery.getResultList();
    }

    /**
     * Returns a list of suitable devices for VPP devices assignment
     * among the given operating systems.
     *
     * @param customerId the id of the customer
     * @param oss        the operating systems to consider
     * @return a list with devices
     */
    public List<Device> listDevicesForVppDeviceAssignment(final long customerId, final List<Os> oss) {
        // The list of Os entities is bound as a single collection parameter under osList, next to
        // the customer id.
        final TypedQuery<Device> typedQuery = em.createNamedQuery("Device.selectDevicesForVppDeviceassignment", Device.class);
        typedQuery.setParameter(CUSTOMER_ID, customerId);
        typedQuery.setParameter(OS_LIST, oss);
        return typedQuery.getResultList();
    }

    /**
     * returns a list of installed android apps for the given deviceIds
     * that are allowed to be removed.
     *
     * @param deviceIds the devices to search the installed apps.
     * @throws OperationFailedException
     */
    public List<InstalledApp> getListOfRemovableAndroidAppsByDevices(
            List<Long> deviceIds, Long customerId)
            throws OperationFailedException {
        // The platform is fixed to OsPlatform.android as param3, so callers only pass device ids
        // and customer id; the OperationFailedException in the signature is never thrown by this
        // body.
        final TypedQuery<InstalledApp> typedQuery = em
                .createNamedQuery(
                        "InstalledApp.select_unique_removable_android_apps_by_device_ids",
                        InstalledApp.class);
        typedQuery.setParameter(PARAM_ONE, deviceIds);
        typedQuery.setParameter(PARAM_TWO, customerId);
        typedQuery.setParameter(PARAM_THREE, OsPlatform.android);
        return typedQuery.getResultList();
    }

    /**
     * returns a list of installed android apps for the given deviceGroupIds
     * that are allowed to be removed.
     *
     * @param deviceGroupIds the device groups to search the installed apps.
     */
    public List<InstalledApp> getListOfRemovableAndroidAppsByDeviceGroups(
            List<Long> deviceGroupIds, Long customerId) {
        // Same as the device-id variant but takes device group ids in param1; the platform is
        // again fixed to android.
        final TypedQuery<InstalledApp> typedQuery = em
                .createNamedQuery(
                        "InstalledApp.select_unique_removable_android_apps_by_device_groups_ids",
                        InstalledApp.class);
        typedQuery.setParameter(PARAM_ONE, deviceGroupIds);
        typedQuery.setParameter(PARAM_TWO, customerId);
        typedQuery.setParameter(PARAM_THREE, OsPlatform.android);
        return typedQuery.getResultList();
    }

    /**
     * returns a list of installed ios apps for the given devices
     * that are allowed to be removed.
     *
     * @param deviceIds  the devices to search the installed apps.
     * @param customerId the customer id
     */
    public List<InstalledApp> getListOfRemovableIosAppsByDevices(
            List<Long> deviceIds, Long customerId)
            throws OperationFailedException {
        // The iOS counterpart of the device-id query, with OsPlatform.ios fixed as param3 and the
        // same param1/param2 layout.
        final TypedQuery<InstalledApp> typedQuery = em
                .createNamedQuery(
                        "InstalledApp.select_unique_removable_ios_apps_by_device_ids",
                        InstalledApp.class);
        typedQuery.setParameter(PARAM_ONE, deviceIds);
        typedQuery.setParameter(PARAM_TWO, customerId);
        typedQuery.setParameter(PARAM_THREE, OsPlatform.ios);
        return typedQuery.getResultList();
    }

    /**
     * returns a list of installed ios apps for the given device groups
     * that are allowed to be removed.
     *
     * @param deviceGroupIds the device groups to search the installed apps.
     * @param customerId     the customer id
     */
    public List<InstalledApp> getListOfRemovableIosAppsByDeviceGroups(
            List<Long> deviceGroupIds, Long customerId) {
        // The iOS counterpart of the device-group query; note this named query spells
        // "device_group_ids", while the Android one spells "device_groups_ids".
        final TypedQuery<InstalledApp> typedQuery = em
                .createNamedQuery(
                        "InstalledApp.select_unique_removable_ios_apps_by_device_group_ids",
                        InstalledApp.class);
        typedQuery.setParameter(PARAM_ONE, deviceGroupIds);
        typedQuery.setParameter(PARAM_TWO, customerId);
        typedQuery.setParameter(PARAM_THREE, OsPlatform.ios);
        return typedQuery.getResultList();
    }
}
