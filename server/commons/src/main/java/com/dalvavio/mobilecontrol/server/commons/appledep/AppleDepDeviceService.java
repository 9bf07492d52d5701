/*
 * Pulls one page of Apple DEP device records from the webservice, either incremental changes
 * through sync or a full listing through fetch, and mirrors them into the local device table
 * through the DAO. Each page is enriched with per-serial detail lookups, and only iPhone, iPod and
 * iPad records whose detail came back with SUCCESS are kept. A profile a device refers to is read
 * from the database first; it is fetched and stored only when it is missing there and its status
 * is assigned or pushed. Devices left without a profile get the customer's default profile, and
 * their serial numbers are assigned to it remotely in one batch call after the loop. Each page
 * runs in its own new transaction and ends by storing the next cursor as a customer property,
 * which the caller reads back before asking for the following page.
 */
package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.dalvavio.mobilecontrol.server.appledep.DepDevicesWithCursor;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepInvalidServerTokenException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepDevice;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DetailedDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.SyncedDepDevice;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Services for Apple DEP devices
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AppleDepDeviceService {

    @Inject
    private AppleDepDeviceDAO appleDepDeviceDAO;

    // Looks up profiles by UUID and saves newly fetched ones; used only by loadAppleDepProfile.
    @Inject
    private AppleDepProfileDAO appleDepProfileGateway;

    /**
     * synchronizes the next amount of apple device data for a customer. If more data is available, true is returned
     *
     * @param customer
     * @param cursor
     * @param defaultProfileUUID
     * @param appleDepWebservice
     * @return
     * @throws AppleDepWebserviceException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean synchronizeNextAmountOfAppleDepDevices(
            Customer customer,
            String cursor,
            String defaultProfileUUID,
            AppleDepWebserviceInterface appleDepWebservice) throws AppleDepWebserviceException {

        // Only the invalid-token failure is translated here; any other AppleDepWebserviceException
        // from the webservice or from profile loading propagates to the caller unchanged.
        try {

            DepDevicesWithCursor<SyncedDepDevice> syncedDevices = appleDepWebservice.syncDevices(cursor);
            List<SyncedDepDevice> depDevicesToConsider = syncedDevices.getDepDevices();
            // Deleted entries are left out of the detail request because only their serial number
            // is needed to remove the local row; distinct() avoids asking twice when one page
            // holds several operations for the same serial, for example added and then modified.
            List<String> serialNumbersForDetailedRequest = depDevicesToConsider.stream()
                    .filter(depDevice -> !"deleted".equalsIgnoreCase(depDevice.getOpType()))
                    .map(depDevice -> depDevice.getSerialNumber()).distinct().collect(Collectors.toList());

            // With nothing to look up, an empty map is used and no request is made; for example, a
            // page holding only deleted entries skips the detail call entirely.
            Map<String, DetailedDepDevice> detailedDepDevicesMap = (serialNumbersForDetailedRequest.isEmpty() == false)
                    ? appleDepWebservice.getDetailedDevices(serialNumbersForDetailedRequest) : new HashMap<>();

            // Sorting by operation date applies several operations on the same serial in the order
            // they happened, so a device added and then deleted ends up deleted rather than
            // recreated; getOpDate must be non-null for every entry, since compareTo is called on
            // it.
            Comparator<SyncedDepDevice> byOperationDate = (SyncedDepDevice o1, SyncedDepDevice o2) ->
                    o1.getOpDate().compareTo(o2.getOpDate());

            // keep deleted devices and drop devices that are not allowed
            depDevicesToConsider = depDevicesToConsider.stream()
                    .filter(depDevice -> "deleted".equalsIgnoreCase(depDevice.getOpType())
                            || isDepDeviceAllowed(detailedDepDevicesMap.get(depDevice.getSerialNumber())))
                    .sorted(byOperationDate)
                    .collect(Collectors.toList());

            // Collects the serials that received the default profile locally, so that one
            // assignProfile call covers the whole page.
            List<String> serialNumbersForDefaultProfile = new ArrayList<>();
            // One timestamp is shared by every default assignment in this page.
            Date profileAssignTime = new Date();

            for (SyncedDepDevice depDevice : depDevicesToConsider) {

                // A "removed" status passes a null UUID, so loadAppleDepProfile returns null and
                // the device is stored without a profile; an added device may then get the
                // default.
                AppleDepProfile appleDepProfile =
                        loadAppleDepProfile(customer, appleDepWebservice,
                                "removed".equals(depDevice.getProfileStatus()) ? null : depDevice.getProfileUUID(),
                                depDevice.getProfileStatus());
                AppleDepDevice appleDepDevice = null;
                DetailedDepDevice detailedDepDevice = detailedDepDevicesMap.get(depDevice.getSerialNumber());

                if ("added".equalsIgnoreCase(depDevice.getOpType())) {

                    boolean isDefaultProfile = false;

                    // The default applies only to newly added devices without a resolvable
                    // profile; modified devices keep whatever profile, or none, the record names.
                    if (appleDepProfile == null && defaultProfileUUID != null && defaultProfileUUID.isEmpty() == false) {

                        appleDepProfile = loadAppleDepProfile(customer, appleDepWebservice, defaultProfileUUID, depDevice.getProfileStatus());
                        // detailedDepDevice is non-null here, because added entries passed the
                        // isDepDeviceAllowed filter, which rejects a missing detail.
                        serialNumbersForDefaultProfile.add(detailedDepDevice.getSerialNumber());
                        isDefaultProfile = true;
                    }

                    // create copies the profile status from the detail record; the next call
                    // overrides the status and assign time when the default was applied, so the
                    // local row reads "assigned" before the remote assignment at the end of the
                    // page.
                    appleDepDevice = create(detailedDepDevice, customer, appleDepProfile);
                    setAppleDepMembersForDefaultProfile(profileAssignTime, appleDepDevice, isDefaultProfile);
                    appleDepDeviceDAO.save(appleDepDevice, "system");

                } else if ("modified".equalsIgnoreCase(depDevice.getOpType())) {

                    // A modified record for an unknown serial is built by create and then
                    // overwritten by transferData with the same detail values, so it acts like an
                    // insert.
                    appleDepDevice = appleDepDeviceDAO.findBySerialNumber(depDevice.getSerialNumber());

                    if (appleDepDevice == null) {
                        appleDepDevice = create(detailedDepDevice, customer, appleDepProfile);
                    }
                    transferData(detailedDepDevice, appleDepProfile, appleDepDevice);
                    appleDepDeviceDAO.save(appleDepDevice, "system");

                } else if ("deleted".equalsIgnoreCase(depDevice.getOpType())) {

                    // A delete for a serial that is not stored locally is skipped without error.
                    appleDepDevice = appleDepDeviceDAO.findBySerialNumber(depDevice.getSerialNumber());
                    if (appleDepDevice != null) {
                        appleDepDeviceDAO.delete(appleDepDevice, "system");
                    }
                }
            }

            // The UUID check repeats the condition under which serials were added, so the list can
            // only be non-empty when a default exists.
            if (serialNumbersForDefaultProfile.isEmpty() == false &&
                    (defaultProfileUUID != null && defaultProfileUUID.isEmpty() == false)) {
                appleDepWebservice.assignProfile(defaultProfileUUID, serialNumbersForDefaultProfile);
            }

            // The customer is reloaded by id, so the cursor property is written on the instance
            // loaded in this transaction rather than on the passed-in one.
            Customer customerInTransaction = appleDepDeviceDAO.loadCustomer(customer.getCustomerId());
            // The caller rereads this property to request the next page with it.
            customerInTransaction.setProperty("apple.dep.deviceSyncCursor", syncedDevices.getCursor());

            // true means the webservice reported more changes after the returned cursor.
            return syncedDevices.isMoreToFollow();

        } catch (AppleDepInvalidServerTokenException e) {
            // The wrapped exception's cause is not AppleDepWebserviceDeviceQueryCursorException,
            // so the synchronization service logs it instead of falling back to a full fetch.
            throw new AppleDepWebserviceException("Server token is invalid", e);
        }
    }

    // Marks the device as assigned at the page's shared time only when the default profile was
    // used; otherwise the values set by create or transferData stay.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    private void setAppleDepMembersForDefaultProfile(Date profileAssignTime, AppleDepDevice appleDepDevice, boolean isDefaultProfile) {
        if (isDefaultProfile) {
            appleDepDevice.setProfileStatus("assigned");
            appleDepDevice.setProfileAssignTime(profileAssignTime);
        }
    }

    /**
     * fetches the next amount of apple device data for a customer. If more data is available, true is returned
     *
     * @param customer
     * @param cursor
     * @param defaultProfileUUID
     * @param appleDepWebservice
     * @return
     * @throws AppleDepWebserviceException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean fetchNextAmountOfAppleDepDevice(
            Customer customer,
            String cursor,
            String defaultProfileUUID,
            AppleDepWebserviceInterface appleDepWebservice) throws AppleDepWebserviceException {

        try {

            // A full listing carries no operation types, so every returned device is treated as
            // present and nothing is deleted on this path.
            DepDevicesWithCursor<DepDevice> fetchedDevices = appleDepWebservice.fetchDevices(cursor);
            // Every serial on the page is looked up; unlike sync, there is no deleted filter and
            // no distinct.
            List<String> serialNumbersForDetailedRequest = fetchedDevices.getDepDevices().stream()
                    .map(depDevice -> depDevice.getSerialNumber())
                    .collect(Collectors.toList());

            Map<String, DetailedDepDevice> detailedDepDevicesMap = (serialNumbersForDetailedRequest.isEmpty() == false)
                    ? appleDepWebservice.getDetailedDevices(serialNumbersForDetailedRequest) : new HashMap<>();

            // Devices without a successful detail or of another family are skipped, not deleted
            // locally.
            List<DepDevice> depDevicesToConsider = fetchedDevices.getDepDevices().stream()
                    .filter(depDevice -> isDepDeviceAllowed(detailedDepDevicesMap.get(depDevice.getSerialNumber())))
                    .collect(Collectors.toList());

            List<String> serialNumbersForDefaultProfile = new ArrayList<>();
            Date profileAssignTime = new Date();

            for (DepDevice depDevice : depDevicesToConsider) {

                boolean isDefaultProfile = false;
                DetailedDepDevice detailedDepDevice = detailedDepDevicesMap.get(depDevice.getSerialNumber());

                AppleDepProfile appleDepProfile =
                        loadAppleDepProfile(customer, appleDepWebservice, depDevice.getProfileUUID(), depDevice.getProfileStatus());

                if (appleDepProfile != null) {
                    appleDepProfile =
                            loadAppleDepProfile(customer, appleDepWebservice, depDevice.getProfileUUID(), depDevice.getProfileStatus());
                }

                // Unlike sync, a "removed" status is not mapped to a null UUID here, so only a
                // profile that cannot be loaded triggers the default.
                if (appleDepProfile == null && defaultProfileUUID != null && defaultProfileUUID.isEmpty() == false) {
                    appleDepProfile = loadAppleDepProfile(customer, appleDepWebservice, defaultProfileUUID, depDevice.getProfileStatus());
                    serialNumbersForDefaultProfile.add(detailedDepDevice.getSerialNumber());
                    isDefaultProfile = true;
                }

                // Upsert by serial: unknown serials get a new row from create, and known ones are
                // overwritten through transferData.
                AppleDepDevice appleDepDevice = appleDepDeviceDAO.findBySerialNumber(depDevice.getSerialNumber());
                if (appleDepDevice == null) {
                    appleDepDevice = create(detailedDepDevice, customer, appleDepProfile);
                } else {
                    transferData(detailedDepDevice, appleDepProfile, appleDepDevice);
                }

                // Applied on both branches, so an existing device is also set to "assigned" when
                // the default is used.
                setAppleDepMembersForDefaultProfile(profileAssignTime, appleDepDevice, isDefaultProfile);

                appleDepDeviceDAO.save(appleDepDevice, "system");
            }

            if (serialNumbersForDefaultProfile.isEmpty() == false && (defaultProfileUUID != null && defaultProfileUUID.isEmpty() == false)) {
                appleDepWebservice.assignProfile(defaultProfileUUID, serialNumbersForDefaultProfile);
            }

            Customer customerInTransaction = appleDepDeviceDAO.loadCustomer(customer.getCustomerId());

            // Once the listing is complete, its cursor becomes the sync cursor and the fetch
            // cursor is removed, so the next run uses incremental sync; while pages remain, only
            // the fetch cursor is kept, so an interrupted run resumes fetching where it stopped.
            if (fetchedDevices.isMoreToFollow() == false) {
                customerInTransaction.setProperty("apple.dep.deviceSyncCursor", fetchedDevices.getCursor());
                customerInTransaction.deleteProperty("apple.dep.deviceFetchCursor");
            } else {
                customerInTransaction.setProperty("apple.dep.deviceFetchCursor", fetchedDevices.getCursor());
                customerInTransaction.deleteProperty("apple.dep.deviceSyncCursor");
            }

            return fetchedDevices.isMoreToFollow();

        } catch (AppleDepInvalidServerTokenException e) {
            throw new AppleDepWebserviceException("Server token is invalid", e);
        }
    }

    /**
     * fetches the apple profile for a customer,
     * tries to load the profile that belongs to profileUUID,
     * if it does not find it in DB, it will load it via webservice
     * and store it in DB for later use
     *
     * @param customer
     * @param appleDepWebservice
     * @param profileUUID
     * @param profileStatus
     * @return Apple profile or null
     * @throws AppleDepWebserviceException
     * @throws AppleDepInvalidServerTokenException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    protected AppleDepProfile loadAppleDepProfile(
            Customer customer,
            AppleDepWebserviceInterface appleDepWebservice,
            String profileUUID,
            String profileStatus)
            throws AppleDepWebserviceException, AppleDepInvalidServerTokenException {

        // Stays null when the UUID is null, when the profile is not stored and its status is
        // neither assigned nor pushed, or when the remote lookup answers with a message containing
        // 403.
        AppleDepProfile appleDepProfile = null;

        if (profileUUID != null) {
            appleDepProfile = appleDepProfileGateway.findByUUID(profileUUID);
        }

        // Any other status with an unknown UUID yields null without a request.
        if (profileUUID != null && appleDepProfile == null &&
                ("assigned".equalsIgnoreCase(profileStatus) || "pushed".equalsIgnoreCase(profileStatus))) {

            try {

                // The fetched profile is saved so that later devices in the same page find it in
                // the database and cause no second request.
                DepProfile depProfile = appleDepWebservice.fetchProfile(profileUUID);

                appleDepProfile = new AppleDepProfile();
                appleDepProfile.fromJson(depProfile);
                appleDepProfile.setCustomer(customer);
                appleDepProfile.setProfileUUID(profileUUID);
                appleDepProfileGateway.save(appleDepProfile, "system");

            } catch (AppleDepWebserviceException e) {
                // a 403 answer for the profile is ignored, the profile stays null
                if (e.getMessage().contains("403") == false)
                    throw e;
            }
        }
        return appleDepProfile;
    }

    public AppleDepDevice create(
            final DetailedDepDevice depDevice,
            final Customer customer,
            final AppleDepProfile appleDepProfile) {

        // Null strings stay null; other values are parsed as ISO zoned date-times, and a malformed
        // one throws DateTimeParseException.
        Date profileAssignTime = getDateFromZonedDateTimeString(depDevice.getProfileAssignTime());
        Date profilePushTime = getDateFromZonedDateTimeString(depDevice.getProfilePushTime());
        Date deviceAssignedDate = getDateFromZonedDateTimeString(depDevice.getDeviceAssignedDate());

        // Both page methods rely on this to build rows for serials not yet stored.
        return new AppleDepDevice(depDevice.getSerialNumber(), depDevice.getModel(),
                depDevice.getDescription(), depDevice.getColor(),
                depDevice.getAssetTag(), depDevice.getProfileStatus(),
                profileAssignTime, profilePushTime, deviceAssignedDate,
                depDevice.getDeviceAssignedBy(), customer, appleDepProfile,
                depDevice.getDeviceFamily(), depDevice.getOs());
    }

    // ZonedDateTime.parse expects an ISO string with offset or zone; the resulting Date holds the
    // same instant.
    private Date getDateFromZonedDateTimeString(String zonedDateTimeString) {
        return zonedDateTimeString != null ? Date.from(ZonedDateTime.parse(zonedDateTimeString).toInstant()) : null;
    }

    /**
     * transfer apple dep device properties
     *
     * @param depDevice
     * @param appleDepProfile
     * @param appleDepDevice
     */
    public void transferData(
            final DetailedDepDevice depDevice,
            final AppleDepProfile appleDepProfile,
            final AppleDepDevice appleDepDevice) {

        // Serial number, customer and device family are not updated, so they keep the values set
        // when the row was created.
        Date profileAssignTime = getDateFromZonedDateTimeString(depDevice.getProfileAssignTime());
        Date profilePushTime = getDateFromZonedDateTimeString(depDevice.getProfilePushTime());
        Date deviceAssignedDate = getDateFromZonedDateTimeString(depDevice.getDeviceAssignedDate());

        appleDepDevice.setModel(depDevice.getModel());
        appleDepDevice.setDescription(depDevice.getDescription());
        appleDepDevice.setColor(depDevice.getColor());
        appleDepDevice.setAssetTag(depDevice.getAssetTag());
        appleDepDevice.setProfileStatus(depDevice.getProfileStatus());
        appleDepDevice.setProfileAssignTime(profileAssignTime);
        appleDepDevice.setProfilePushTime(profilePushTime);
        appleDepDevice.setDeviceAssignedDate(deviceAssignedDate);
        appleDepDevice.setDeviceAssignedBy(depDevice.getDeviceAssignedBy());
        // A null profile clears the device's profile link.
        appleDepDevice.setDepProfile(appleDepProfile);
        appleDepDevice.setOs(depDevice.getOs());
    }

    /**
     * deletes all apple devices assigned to the customer
     *
     * @param customer
     */
    public void deleteAllForCustomer(Customer customer) {
        appleDepDeviceDAO.deleteAllForCustomer(customer);
    }

    /**
     * sets a value for a property on customer object
     *
     * @param customerId
     * @param propKey
     * @param propValue
     */
    public void setCustomerProperty(Long customerId, String propKey, String propValue) {
        // The synchronization service uses this to record the last sync timestamp.
        appleDepDeviceDAO.setCustomerProperty(customerId, propKey, propValue);
    }

    // Accepts only details whose response status is SUCCESS and whose family is iPhone, iPod or
    // iPad, all compared ignoring case; a null detail, meaning the serial was missing from the
    // detail map, is rejected.
    public boolean isDepDeviceAllowed(DetailedDepDevice depDevice) {
        return depDevice != null &&
                "SUCCESS".equalsIgnoreCase(depDevice.getResponseStatus()) &&
                depDevice.getDeviceFamily() != null &&
                ("iPhone".equalsIgnoreCase(depDevice.getDeviceFamily()) ||
                        "iPod".equalsIgnoreCase(depDevice.getDeviceFamily()) ||
                        "iPad".equalsIgnoreCase(depDevice.getDeviceFamily()));
    }
}
