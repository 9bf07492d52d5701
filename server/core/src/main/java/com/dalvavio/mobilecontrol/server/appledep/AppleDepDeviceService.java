/*
 * Pulls device data from the Apple DEP web service one page at a time and mirrors it into local
 * device entities. fetchNextAmountOfAppleDepDevice reads the full device list with a fetch cursor
 * and, after the last page, stores a sync cursor; synchronizeNextAmountOfAppleDepDevice applies
 * the added, modified and deleted operations for a sync cursor. Both methods request detailed data
 * for the page's serial numbers and keep only devices that isDepDeviceAllowed accepts. They
 * resolve profiles through loadAppleDepProfile, save through the gateway and ask the web service
 * to assign the default profile to new devices without a profile. They return whether more pages
 * follow, and each runs in its own transaction together with its cursor update.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepInvalidServerTokenException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepDevice;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DetailedDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.SyncedDepDevice;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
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
 * Apple DEP Service which communicates with the Apple DEP Webservice.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AppleDepDeviceService implements Serializable{

  private static final long serialVersionUID = 1220611414057245100L;

  @Inject
  private AppleDepDeviceGateway appleDepDeviceGateway;

  @Inject
  private AppleDepProfileGateway appleDepProfileGateway;


	// Applies one page of incremental operations; the customer's stored sync cursor is replaced by
	// the cursor for the next page.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public boolean synchronizeNextAmountOfAppleDepDevices(Customer customer, String cursor, String defaultProfileUUID,
				AppleDepWebserviceInterface appleDepWebservice) throws AppleDepWebserviceException {
		try {
			// The result holds the page of operations, the cursor for the next request and a flag
			// telling whether more pages follow.
			final DepDevicesWithCursor<SyncedDepDevice> syncedDevices = appleDepWebservice.syncDevices(cursor);
			List<SyncedDepDevice> depDevicesToConsider = syncedDevices.getDepDevices();

			// ------ get detailed device information ------
			List<String> serialNumbersForDetailedRequest = depDevicesToConsider.stream()
						.filter(depDevice -> !"deleted".equalsIgnoreCase(depDevice.getOpType()))
						.map(depDevice -> {return depDevice.getSerialNumber();})
						.distinct()
						.collect(Collectors.toList());
			// Deleted operations are only looked up locally, so they need no details, and an empty
			// list skips the web call; the following filter keeps every deletion but drops added
			// or modified entries whose details are missing or rejected.
			Map<String, DetailedDepDevice> detailedDepDevicesMap = serialNumbersForDetailedRequest.isEmpty()
						? new HashMap<>()
						: appleDepWebservice.getDetailedDevices(serialNumbersForDetailedRequest);


			// ------ filter ------
			// (1) sort by operation date to make sure the newest information is taken
			Comparator<SyncedDepDevice> byOperationDate =
					(SyncedDepDevice o1, SyncedDepDevice o2) -> o1.getOpDate().compareTo(o2.getOpDate());

			// (2) filter by iOS (iPhones, iPads or iPods) and response status
			depDevicesToConsider = depDevicesToConsider.stream()
						.filter(depDevice -> "deleted".equalsIgnoreCase(depDevice.getOpType())
									|| isDepDeviceAllowed(detailedDepDevicesMap.get(depDevice.getSerialNumber())))
						.sorted(byOperationDate)
						.collect(Collectors.toList());


			// ------ convert to JPA entities ------
			List<String> serialNumbersForDefaultProfile = new ArrayList<String>();
			// One timestamp is shared by every device that gets the default profile in this page.
			Date profileAssignTime = new Date();

			// Operations are applied in ascending operation date, so when one serial number
			// appears several times the latest operation is applied last and wins; an add followed
			// by a delete leaves no local record.
			for (SyncedDepDevice depDevice : depDevicesToConsider) {
				// Runs for every operation, deletions included, and may fetch and store a profile
				// from the web service.
				AppleDepProfile appleDepProfile = this.loadAppleDepProfile(customer, appleDepWebservice, depDevice.getProfileUUID());
				AppleDepDevice appleDepDevice = null;
				DetailedDepDevice detailedDepDevice = detailedDepDevicesMap.get(depDevice.getSerialNumber());

				if ("added".equalsIgnoreCase(depDevice.getOpType())) {
					boolean isDefaultProfile = false;
					// The default profile is used only for added devices that end up with no
					// profile (no UUID reported, or the profile was forbidden) and only when a
					// non-empty default UUID is configured.
					if (appleDepProfile == null && defaultProfileUUID != null && !defaultProfileUUID.isEmpty()) {
						appleDepProfile = this.loadAppleDepProfile(customer, appleDepWebservice, defaultProfileUUID);
						// detailedDepDevice is never null here because the earlier filter dropped
						// non-deleted entries without accepted details.
						serialNumbersForDefaultProfile.add(detailedDepDevice.getSerialNumber());
						isDefaultProfile = true;
					}
					appleDepDevice = this.create(detailedDepDevice, customer, appleDepProfile);
					setAppleDepMembersForDefaultProfile(profileAssignTime, appleDepDevice, isDefaultProfile);
					// If the serial number already exists locally, save merges instead of
					// inserting, so a repeated "added" updates the record.
					appleDepDeviceGateway.save(appleDepDevice, "system");
				} else if ("modified".equalsIgnoreCase(depDevice.getOpType())) {
					appleDepDevice = appleDepDeviceGateway.findBySerialNumber(depDevice.getSerialNumber());
					if(appleDepDevice == null) {
						// A modification of an unknown device creates it, but unlike an addition
						// it never receives the default profile.
						appleDepDevice = this.create(detailedDepDevice, customer, appleDepProfile);
					}
					// Overwrites the record with the detailed data and sets the profile link,
					// clearing it when no profile was resolved.
					this.transferData(detailedDepDevice, appleDepProfile, appleDepDevice);
					appleDepDeviceGateway.save(appleDepDevice, "system");
				} else if ("deleted".equalsIgnoreCase(depDevice.getOpType())) {
					appleDepDevice = appleDepDeviceGateway.findBySerialNumber(depDevice.getSerialNumber());
					if (appleDepDevice != null) {
						// An unknown serial number is skipped without error.
						appleDepDeviceGateway.delete(appleDepDevice, "system");
					}
				}
			}


			// ------ assign default profile at the Apple DEP Webservice ------
			if (!serialNumbersForDefaultProfile.isEmpty() && defaultProfileUUID != null && !defaultProfileUUID.isEmpty()) {
				// One remote call per page covers all queued serial numbers, made after the local
				// records were saved.
				appleDepWebservice.assignProfile(defaultProfileUUID, serialNumbersForDefaultProfile);
			}


			// ------ update cursor ------
			final Customer customerInTransaction = appleDepDeviceGateway.loadCustomer(customer.getCustomerId());
			// Set on a customer managed in this transaction, so the next cursor is stored together
			// with the page's device changes.
			customerInTransaction.setProperty("apple.dep.deviceSyncCursor", syncedDevices.getCursor());

			return syncedDevices.isMoreToFollow();

		} catch (AppleDepInvalidServerTokenException e) {
			// The invalid-token case is rethrown wrapped in the one checked exception this method
			// declares.
			throw new AppleDepWebserviceException("Server token is invalid", e);
		}
	}

	// Called directly rather than through the container, so the transaction attribute has no
	// effect; for default-profile devices it replaces the status copied from the web service with
	// "assigned" and the shared timestamp.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	private void setAppleDepMembersForDefaultProfile(Date profileAssignTime, AppleDepDevice appleDepDevice, boolean isDefaultProfile) {
		if (isDefaultProfile) {
			appleDepDevice.setProfileStatus("assigned");
			appleDepDevice.setProfileAssignTime(profileAssignTime);
		}
	}

	// Reads one page of the full device list and creates or updates a local record for every
	// accepted device; there are no operation types here.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public boolean fetchNextAmountOfAppleDepDevice(Customer customer, String cursor, String defaultProfileUUID,
				AppleDepWebserviceInterface appleDepWebservice) throws AppleDepWebserviceException {
		try {
			final DepDevicesWithCursor<DepDevice> fetchedDevices = appleDepWebservice.fetchDevices(cursor);

			final List<String> serialNumbersForDetailedRequest = fetchedDevices.getDepDevices().stream()
						.map(depDevice -> {return depDevice.getSerialNumber();})
						.collect(Collectors.toList());
			final Map<String, DetailedDepDevice> detailedDepDevicesMap = serialNumbersForDetailedRequest.isEmpty()
						? new HashMap<>()
						: appleDepWebservice.getDetailedDevices(serialNumbersForDetailedRequest);

			// Devices whose details are missing, not SUCCESS, or of another family are dropped.
			final List<DepDevice> depDevicesToConsider = fetchedDevices.getDepDevices().stream()
						.filter(depDevice -> isDepDeviceAllowed(detailedDepDevicesMap.get(depDevice.getSerialNumber())))
						.collect(Collectors.toList());

			List<String> serialNumbersForDefaultProfile = new ArrayList<String>();
			Date profileAssignTime = new Date();
			for (DepDevice depDevice : depDevicesToConsider) {
				boolean isDefaultProfile = false;
				DetailedDepDevice detailedDepDevice = detailedDepDevicesMap.get(depDevice.getSerialNumber());
				AppleDepProfile appleDepProfile = loadAppleDepProfile(customer, appleDepWebservice, depDevice.getProfileUUID());
				if (appleDepProfile != null) {
					appleDepProfile = this.loadAppleDepProfile(customer, appleDepWebservice, depDevice.getProfileUUID());
				}
				if (appleDepProfile == null && defaultProfileUUID != null && !defaultProfileUUID.isEmpty()) {
					appleDepProfile = this.loadAppleDepProfile(customer, appleDepWebservice, defaultProfileUUID);
					// detailedDepDevice is non-null here because the filter above required
					// accepted details.
					serialNumbersForDefaultProfile.add(detailedDepDevice.getSerialNumber());
					isDefaultProfile = true;
				}
				AppleDepDevice appleDepDevice = this.create(detailedDepDevice, customer, appleDepProfile);
				setAppleDepMembersForDefaultProfile(profileAssignTime, appleDepDevice, isDefaultProfile);
				appleDepDeviceGateway.save(appleDepDevice, "system");
			}

			if (!serialNumbersForDefaultProfile.isEmpty() && defaultProfileUUID != null && !defaultProfileUUID.isEmpty()) {
				appleDepWebservice.assignProfile(defaultProfileUUID, serialNumbersForDefaultProfile);
			}

			// check if we have more page following.
			final Customer customerInTransaction = appleDepDeviceGateway.loadCustomer(customer.getCustomerId());
			// With more pages, only the fetch cursor is kept so the next run continues the full
			// listing; after the last page, that cursor becomes the sync cursor and the fetch
			// cursor is removed, which hands over to incremental synchronization.
			if (!fetchedDevices.isMoreToFollow()) {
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

	// Called from this bean directly, so it runs in the caller's transaction; a null UUID yields
	// null without any lookup, and a locally stored profile is returned without a web call.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	protected AppleDepProfile loadAppleDepProfile(Customer customer, AppleDepWebserviceInterface appleDepWebservice, String profileUUID)
				throws AppleDepWebserviceException, AppleDepInvalidServerTokenException {
		AppleDepProfile appleDepProfile = null;
		if (profileUUID != null) {
			appleDepProfile = appleDepProfileGateway.findByUUID(profileUUID);
		}
		if (profileUUID != null && appleDepProfile == null) {
			try {
				// If fetchProfile throws, the result is still null: an error whose message
				// contains "403" is swallowed so the device proceeds without a profile, and any
				// other web service error propagates.
				final DepProfile depProfile = appleDepWebservice.fetchProfile(profileUUID);
				appleDepProfile = new AppleDepProfile();
				appleDepProfile.fromJson(depProfile);
				appleDepProfile.setCustomer(customer);
				appleDepProfile.setProfileUUID(profileUUID);
				appleDepProfileGateway.save(appleDepProfile, "system");
			} catch (AppleDepWebserviceException e) {
				// Check if it is a forbidden exception (403).
				if (!e.getMessage().contains("403")) {
					throw e;
				}
			}
		}
		return appleDepProfile;
	}

	/**
	 * Creates an {@link AppleDepDevice} based on the given {@link DetailedDepDevice}.
	 * @param depDevice depDevice
	 * @param appleDepProfile appleDepProfile
	 * @return created AppleDeviceEntity
	 */
	public AppleDepDevice create(DetailedDepDevice depDevice, Customer customer,
				AppleDepProfile appleDepProfile) {

		// Each timestamp string is parsed in ISO zoned form; a null string becomes a null Date,
		// and a malformed one throws DateTimeParseException.
		final Date profileAssignTime = this.getDateFromZonedDateTimeString(depDevice.getProfileAssignTime());
		final Date profilePushTime = this.getDateFromZonedDateTimeString(depDevice.getProfilePushTime());
		final Date deviceAssignedDate = this.getDateFromZonedDateTimeString(depDevice.getDeviceAssignedDate());

		// Arguments are positional, so their order must match the AppleDepDevice constructor.
		return new AppleDepDevice(
				depDevice.getSerialNumber(),
				depDevice.getModel(),
				depDevice.getDescription(),
				depDevice.getColor(),
				depDevice.getAssetTag(),
				depDevice.getProfileStatus(),
				profileAssignTime,
				profilePushTime,
				deviceAssignedDate,
				depDevice.getDeviceAssignedBy(),
				customer,
				appleDepProfile,
				depDevice.getDeviceFamily(),
				depDevice.getOs());
	}

	private Date getDateFromZonedDateTimeString(String zonedDateTimeString) {
		// The zone or offset is needed only to fix the instant; the resulting Date carries no
		// zone.
		return zonedDateTimeString != null ? Date.from(ZonedDateTime.parse(zonedDateTimeString).toInstant()) : null;
	}

	// Copies every detail field except serial number, customer and device family onto an existing
	// record.
	public void transferData(DetailedDepDevice depDevice, AppleDepProfile appleDepProfile, AppleDepDevice appleDepDevice) {
		final Date profileAssignTime = this.getDateFromZonedDateTimeString(depDevice.getProfileAssignTime());
		final Date profilePushTime = this.getDateFromZonedDateTimeString(depDevice.getProfilePushTime());
		final Date deviceAssignedDate = this.getDateFromZonedDateTimeString(depDevice.getDeviceAssignedDate());

		appleDepDevice.setModel(depDevice.getModel());
		appleDepDevice.setDescription(depDevice.getDescription());
		appleDepDevice.setColor(depDevice.getColor());
		appleDepDevice.setAssetTag(depDevice.getAssetTag());
		appleDepDevice.setProfileStatus(depDevice.getProfileStatus());
		appleDepDevice.setProfileAssignTime(profileAssignTime);
		appleDepDevice.setProfilePushTime(profilePushTime);
		appleDepDevice.setDeviceAssignedDate(deviceAssignedDate);
		appleDepDevice.setDeviceAssignedBy(depDevice.getDeviceAssignedBy());
		appleDepDevice.setDepProfile(appleDepProfile);
		appleDepDevice.setOs(depDevice.getOs());
	}

	public void deleteAllForCustomer(Customer customer) {
		// The gateway runs the bulk delete in its own transaction; the returned row count is
		// discarded.
		appleDepDeviceGateway.deleteAllForCustomer(customer);
	}

	public void setCustomerProperty(Long customerId, String propKey, String propValue) {
		appleDepDeviceGateway.setCustomerProperty(customerId, propKey, propValue);
	}

	// Requires details, a SUCCESS response status and an iPhone, iPod or iPad family, all compared
	// case-insensitively: "ipad" passes, while a null family or any other family fails.
	public boolean isDepDeviceAllowed(DetailedDepDevice depDevice) {
		return depDevice != null && "SUCCESS".equalsIgnoreCase(depDevice.getResponseStatus())
					&& depDevice.getDeviceFamily() != null && ("iPhone".equalsIgnoreCase(depDevice.getDeviceFamily())
								|| "iPod".equalsIgnoreCase(depDevice.getDeviceFamily())
								|| "iPad".equalsIgnoreCase(depDevice.getDeviceFamily()));
	}
}
