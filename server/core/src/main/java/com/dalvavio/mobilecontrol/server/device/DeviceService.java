/*
 * Forwards device actions from the current session to the matching wizards and gateways, filling
 * in the current time and the session's customer, user name and transition creator, so callers
 * pass only device or group ids and action data. Read methods hand the session customer id to
 * DeviceList or DeviceGateway, so each lookup is limited to that customer. The instance also
 * remembers the group, owner and NAC/EAS/SME states of the device it last loaded or created. get
 * fills this snapshot, create clears it, and save compares against it to decide whether to run a
 * compliance check and fire a ComplianceEvent before persisting. get or create should therefore
 * run on the same instance before save.
 */
package com.dalvavio.mobilecontrol.server.device;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.compliance.complianceevent.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.core.activationlockbypass.ActivationLockBypassWizard;
import com.dalvavio.mobilecontrol.server.core.airplay.AirPlayWizard;
import com.dalvavio.mobilecontrol.server.core.appinstall.AppInstallWizard;
import com.dalvavio.mobilecontrol.server.core.appuninstall.AppUninstallWizard;
import com.dalvavio.mobilecontrol.server.core.container.ContainerLockWizard;
import com.dalvavio.mobilecontrol.server.core.container.ContainerRemoveAllSettingsWizard;
import com.dalvavio.mobilecontrol.server.core.container.ContainerResetPasswordWizard;
import com.dalvavio.mobilecontrol.server.core.container.ContainerUnlockWizard;
import com.dalvavio.mobilecontrol.server.core.decommission.DeviceDecommissionWizard;
import com.dalvavio.mobilecontrol.server.core.decommission.SMSecDecommissionWizard;
import com.dalvavio.mobilecontrol.server.core.devicelocate.DeviceLocateWizard;
import com.dalvavio.mobilecontrol.server.core.devicelock.DeviceLockWizard;
import com.dalvavio.mobilecontrol.server.core.devicewipe.DeviceWipeWizard;
import com.dalvavio.mobilecontrol.server.core.installprofile.InstallProfileWizard;
import com.dalvavio.mobilecontrol.server.core.profileuninstall.ProfileUninstallWizard;
import com.dalvavio.mobilecontrol.server.core.removelockcode.RemoveLockCodeWizard;
import com.dalvavio.mobilecontrol.server.core.resetappprotection.ResetAppProtectionPasswordWizard;
import com.dalvavio.mobilecontrol.server.core.taskbundle.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.core.triggersmsecscannow.TriggerSmsecScanNowWizard;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentWizard;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.message.MessageWizard;
import com.dalvavio.mobilecontrol.server.os.OsGateway;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.sync.SynchronizationWizard;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Dependent
@Default
@DeviceServiceQualifier
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class DeviceService implements Serializable {

	private static final long serialVersionUID = 6664076746868411592L;

	@Inject
	private Logger logger;
	
	@Inject
	private SessionInformation sessionInformation;

	@EJB
	private DeviceGateway deviceGateway;

	@Inject
	private DeviceList deviceList;

	@EJB
	private OsGateway osGateway;

	@Inject
	private EnrollmentWizard enrollmentWizard;

	@Inject
	private SynchronizationWizard synchronizationWizard;

	@Inject
	private MessageWizard messageWizard;

	@Inject
	private DeviceLockWizard deviceLockWizard;
	
	@Inject
	private RemoveLockCodeWizard removeLockCodeWizard;

	@Inject
	private DeviceDecommissionWizard deviceDecommissionWizard;

	@Inject
	private DeviceLocateWizard deviceLocateWizard;

	@Inject
	private DeviceWipeWizard deviceWipeWizard;
	
	@Inject
	private InstallProfileWizard installProfileWizard; 
	
	@Inject
	private AppInstallWizard appInstallWizard;
	
	@Inject
	private AppUninstallWizard appUninstallWizard;
	
	@Inject
	private ProfileUninstallWizard profileUninstallWizard;

	@Inject
	private AirPlayWizard airPlayWizard;
	
	@Inject
	private ResetAppProtectionPasswordWizard resetAppProtectionPasswordWizard;
	
	// Channel for the compliance results that save produces; each fired ComplianceEvent pairs a
	// checker result with the device that was checked.
	@Inject
	private Event<ComplianceEvent> complianceChangeEvents;
	
	@Inject
	private TaskBundleWizard taskBundleWizard;
	
	@Inject
	private ContainerLockWizard containerLockWizard;
	
	@Inject
	private ContainerUnlockWizard containerUnlockWizard;
	
	@Inject
	private ContainerRemoveAllSettingsWizard containerRemoveAllSettingsWizard;
	
	@Inject
	private ContainerResetPasswordWizard containerResetPasswordWizard;
	
	@Inject
	private ActivationLockBypassWizard activationLockBypassWizard;
	
	@Inject 
	private SMSecDecommissionWizard smSecDecommissionWizard;
	
	@Inject
	private TriggerSmsecScanNowWizard triggerSmsecScanNowWizard;
	
	// Builds blank devices for a platform; create and duplicate get new devices only through it.
	@Inject
	private DeviceCreator deviceCreator;

	// Group id of the device last read by get, or null after create. save compares the edited
	// device's group against it.
	private Long oldDeviceGroupId;

	// Owner captured by get and cleared by create; save compares it with equals.
	private DeviceOwner oldDeviceOwner;

	// NAC state captured by get, with null stored as DENIED_BY_COMPLIANCE so that save can compare
	// against a non-null value.
	private NACState oldNacState;

	// EAS state snapshot; it follows the same null-to-DENIED_BY_COMPLIANCE rule as the NAC
	// snapshot.
	private EASState oldEasState;

	// SME state snapshot; it follows the same null-to-DENIED_BY_COMPLIANCE rule as the NAC
	// snapshot.
	private SMEState oldSmeState;

	// Like every "Now" action here, this stamps the request with new Date() at the moment of the
	// call and takes customer, user and transition creator from the session. Scheduling and
	// execution are left to the wizard.
	public void enrollDeviceNow(Long deviceId) {
		enrollmentWizard.enrollDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	// Bulk form of enrollDeviceNow: the whole id list is passed to the wizard in one call, so
	// every device gets the same timestamp.
	public void enrollDevicesNow(List<Long> devicesId) {
		enrollmentWizard.enrollDevices(devicesId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	// Same session stamping as enrollment, but it calls the wizard's reconfiguration entry point
	// for a device that is already known.
	public void reconfigureSmcAppForDeviceNow(Long deviceId){
		enrollmentWizard.reconfigureSmcApp(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void reconfigureSmcAppForDevicesNow(List<Long> devicesId){
		enrollmentWizard.reconfigureSmcAppForDevices(devicesId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	/**
	 * Starts transitions for locking the container of a single device
	 * @param deviceId
	 */
	public void containerLockNowForDevice(Long deviceId) {
		// The id goes to the wizard unchanged; this method does no ownership or existence check.
		containerLockWizard.containerLockForDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	/**
	 * Starts transitions for locking the containers of several devices
	 * @param deviceId
	 */
	public void containerLockNowForDevices(List<Long> deviceId) {
		// The parameter is named deviceId but holds a list; all devices in it share one timestamp.
		containerLockWizard.containerLockForDevices(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void containerUnlockNowForDevice(Long deviceId) {
		containerUnlockWizard.containerUnlockForDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());		
	}
	
	public void containerUnlockNowForDevices(List<Long> deviceId) {
		containerUnlockWizard.containerUnlockForDevices(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void containerRemoveAllSettingsNowForDevice(Long deviceId) {
		containerRemoveAllSettingsWizard.containerRemoveAllSettingsForDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void containerRemoveAllSettingsNowForDevices(List<Long> deviceId) {
		containerRemoveAllSettingsWizard.containerRemoveAllSettingsForDevices(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void containerResetPasswordNowForDevice(Long deviceId) {
		containerResetPasswordWizard.containerResetPasswordForDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void containerResetPasswordNowForDevices(List<Long> deviceId) {
		containerResetPasswordWizard.containerResetPasswordForDevices(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void syncDeviceNow(Long deviceId) {
		synchronizationWizard.synchronizeDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void syncDevicesNow(List<Long> devicesId) {
		synchronizationWizard.synchronizeDevices(devicesId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	// Unlike the other sync methods, this one selects devices by group ids plus a platform, so
	// only devices of that OS in those groups are targeted.
	public void syncDevicesNowInDeviceGroupsByPlatform(List<Long> deviceGroupIds, OsPlatform osPlatform) {
		synchronizationWizard.synchronizeDevicesInDeviceGroupsByPlatform(deviceGroupIds, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), osPlatform, sessionInformation.getTransitionCreator());
	}
	
	// The lock screen message and phone number are passed through unchanged; this method does no
	// validation or null check on them.
	public void lockDeviceNow(Long deviceId, String lockScreenMessage, String lockScreenPhonenumber) {
		deviceLockWizard.lockDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), lockScreenMessage, lockScreenPhonenumber, sessionInformation.getTransitionCreator());
	}
	
	public void lockDevicesNow(List<Long> devicesIds, String lockScreenMessage, String lockScreenPhonenumber) {
		deviceLockWizard.lockDevices(devicesIds, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), lockScreenMessage, lockScreenPhonenumber, sessionInformation.getTransitionCreator());
	}

	public void removeLockCodeNow(Long deviceId, String password) {
		// The password is handed to the wizard as given, ahead of the timestamp.
		removeLockCodeWizard.removeLockCode(deviceId, password, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void decommissionDeviceNow(Long deviceId) {
		deviceDecommissionWizard.decommissionDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void decommissionDevicesNow(List<Long> ids) {
		deviceDecommissionWizard.decommissionDevices(ids, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	/**
	 * remove SM-Sec
	 * @param deviceId
	 */
	public void decommissionSMSecNow(Long deviceId) {
		// Single-device form; the list overload below shares this name and is told apart only by
		// its parameter type.
		smSecDecommissionWizard.decommissionSMSecForDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	/**
	 * trigger a SM-Sec now scan
	 * @param deviceId
	 */
	public void triggerSMSecScanNow(Long deviceId) {
		triggerSmsecScanNowWizard.triggerSMSecScanForDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	/**
	 * remove SM-Sec
	 * @param ids
	 */
	public void decommissionSMSecNow(List<Long> ids) {
		smSecDecommissionWizard.decommissionSMSecForDevices(ids, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	
	public void locateDeviceNow(Long deviceId) {
		deviceLocateWizard.locateDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void requestAirPlayMirroringNow(Long deviceId, String airplayDestinationJson) {
		// The AirPlay destination arrives as a JSON string and is passed on unparsed.
		airPlayWizard.requestAirPlay(deviceId, airplayDestinationJson, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void resetAppProtectionPasswordNow(Long deviceId) {
		resetAppProtectionPasswordWizard.resetAppProtectionPassword(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void wipeDeviceNow(Long deviceId) {
		// Wipe is queued through the wizard like the other actions; nothing here asks for
		// confirmation or checks the device's state.
		deviceWipeWizard.wipeDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());

	}

	// Bulk wipe; unlike the single form, the name has no "Now" suffix, but it is stamped with the
	// current time just the same.
	public void wipeDevices(List<Long> ids) {
		deviceWipeWizard.wipeDevices(ids, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void sendTextMessageToDevices(List<Long> devicesId, String textMessage) {
		messageWizard.sendMessageToDevices(devicesId, textMessage, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void sendTextMessageToDevice(Long deviceId, String textMessage) throws UnsupportedEncodingException, EncryptionException {
		// The only action here that declares encoding and encryption exceptions, which the
		// single-device message path can raise to the caller.
		messageWizard.sendMessageToDevice(deviceId, textMessage, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());

	}

	public void uninstallProfileForSingleDevice(Long id, InstalledProfile tmpInstalledProfileToDelete) throws PersistenceOperationException {
		// The installed profile record to remove is passed as an object rather than an id.
		// Persistence failures surface as PersistenceOperationException.
		profileUninstallWizard.uninstallProfileForDevice(id, tmpInstalledProfileToDelete, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void uninstallProfileForDevices(List<Long> ids, InstalledProfile tmpInstalledProfileToDelete) {
		profileUninstallWizard.uninstallProfileForDevices(ids, tmpInstalledProfileToDelete, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void uninstallAppForSingleDevice(Long id, InstalledApp tmpInstalledAppToDelete) throws PersistenceOperationException {
		// The app to remove is passed as an InstalledApp object; only the single-device form
		// declares PersistenceOperationException.
		appUninstallWizard.uninstallAppForDevice(id, tmpInstalledAppToDelete, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void uninstallAppForDevices(List<Long> ids, InstalledApp tmpInstalledAppToDelete) {
		appUninstallWizard.uninstallAppForDevices(ids, tmpInstalledAppToDelete, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void installProfileForSingleDevice(Long id, Long managedObjectId) throws PersistenceOperationException {
		// Install takes the managed object id of the profile, unlike uninstall, which takes the
		// installed record.
		installProfileWizard.installProfileForDevice(id, managedObjectId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void installProfileForDevices(List<Long> ids, Long managedObjectId) {
		installProfileWizard.installProfileForDevices(ids, managedObjectId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void assignWinPhoneProfileForDevices(List<Long> ids, Long managedObject, boolean trigger) {
		// Assignment methods pass no timestamp and no transition creator. The trigger flag is
		// forwarded to the wizard, and the fixed ManagedObjectType tells phone profiles from
		// desktop profiles, which share one wizard method.
		installProfileWizard.assignWinProfileForDevices(ids, managedObject, sessionInformation.getCustomerId(), sessionInformation.getUserName(), trigger, ManagedObjectType.winphoneProfile);
	}
	
	public void assignWinDesktopProfileForDevices(List<Long> ids, Long managedObject, boolean trigger) {
		// Same wizard call as the phone variant; only the ManagedObjectType constant differs.
		installProfileWizard.assignWinProfileForDevices(ids, managedObject, sessionInformation.getCustomerId(), sessionInformation.getUserName(), trigger, ManagedObjectType.windesktopProfile);
	}
	
	public void assignWinPhoneProfileForDeviceGroups(List<Long> ids, Long managedObject, boolean trigger) {
		// Group-based counterpart: the ids are device group ids, not device ids.
		installProfileWizard.assignWinProfileForDeviceGroups(ids, managedObject, sessionInformation.getCustomerId(), sessionInformation.getUserName(), trigger, ManagedObjectType.winphoneProfile);
	}
	
	public void assignWinDesktopProfileForDeviceGroups(List<Long> ids, Long managedObject, boolean trigger) {
		installProfileWizard.assignWinProfileForDeviceGroups(ids, managedObject, sessionInformation.getCustomerId(), sessionInformation.getUserName(), trigger, ManagedObjectType.windesktopProfile);
	}
	
	public void assignAndroidProfileForDevices(List<Long> ids, Long managedObject, AndroidProfileType type, boolean trigger) {
		// The Android and iOS variants take an explicit profile type from the caller instead of a
		// fixed constant.
		installProfileWizard.assignAndroidProfileForDevices(ids, managedObject, sessionInformation.getCustomerId(), sessionInformation.getUserName(), type, trigger);
	}
	
	public void assignAndroidProfileForDeviceGroups(List<Long> ids, Long managedObject, AndroidProfileType type, boolean trigger) {
		installProfileWizard.assignAndroidProfileForDeviceGroups(ids, managedObject, sessionInformation.getCustomerId(), sessionInformation.getUserName(), type, trigger);
	}

	public void assignIosProfileForDevices(List<Long> ids, Long managedObject, IosProfileType type, boolean trigger) {
		installProfileWizard.assignIosProfileForDevices(ids, managedObject, sessionInformation.getCustomerId(), sessionInformation.getUserName(), type, trigger);
	}

	public void assignIosProfileForDeviceGroups(List<Long> ids, Long managedObject, IosProfileType type, boolean trigger) {
		installProfileWizard.assignIosProfileForDeviceGroups(ids, managedObject, sessionInformation.getCustomerId(), sessionInformation.getUserName(), type, trigger);
	}

	public void transferTaskBundleForDevices(List<Long> ids, Long managedObject) {
		// The managed object id names the task bundle to transfer; all listed devices share one
		// timestamp.
		taskBundleWizard.createTaskBundleTransitionForDevices(ids, managedObject, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void transferTaskBundleForSingleDevice(Long id, Long managedObject) throws UnknownException {
		// The single-device form declares UnknownException, which the bulk form does not.
		taskBundleWizard.createTaskBundleTransitionForDevice(id, managedObject, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}

	public void installAppForSingleDevice(Long id, Long managedObjectId) throws PersistenceOperationException {
		// The literal false goes to the wizard for both single and bulk installs; its meaning is
		// set by AppInstallWizard.
		appInstallWizard.installAppForDevice(id, managedObjectId, false, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void installAppForDevices(List<Long> ids, Long managedObjectId) {
		appInstallWizard.installAppForDevices(ids, managedObjectId, false, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void activationLockBypassForDeviceNow(Long deviceId) {
		// Single device only; there is no bulk form of this action here.
		activationLockBypassWizard.activationLockBypassForDevice(deviceId, new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());
	}
	
	public void changeDeviceGroupForDevices(List<Long> deviceIds, Long deviceGroupId) throws OperationFailedException {
		// Gateway changes run directly, with no timestamp or transition creator. Failures come
		// back as OperationFailedException, and these paths never trigger the compliance check
		// that save performs.
		deviceGateway.changeDeviceGroup(deviceIds, deviceGroupId, sessionInformation.getCustomerId(), sessionInformation.getUserName());
	}

	public void changeNacStateForDevices(List<Long> deviceIds, NACState nacState) throws OperationFailedException {
		// The new NAC state is applied to every listed device in one gateway call, bypassing the
		// snapshot comparison in save.
		deviceGateway.changeNacState(deviceIds, nacState, sessionInformation.getCustomerId(), sessionInformation.getUserName());
	}

	public void changeEasStateForDevices(List<Long> deviceIds, EASState easState) throws OperationFailedException {
		deviceGateway.changeEasState(deviceIds, easState, sessionInformation.getCustomerId(), sessionInformation.getUserName());
	}

	public void changeSmeStateForDevices(List<Long> deviceIds, SMEState smeState) throws OperationFailedException {
		deviceGateway.changeSmeState(deviceIds, smeState, sessionInformation.getCustomerId(), sessionInformation.getUserName());
	}
	
	public List<Device> list() {
		// Returns only devices of the session's customer.
		return deviceList.list(sessionInformation.getCustomerId());
	}
	
	public Number countDevicesWithPropertyValueForCustomer(String propKey, String propValue) {
		// Counts this customer's devices whose property with the given key holds the given value;
		// the return type is Number, not int.
		return deviceList.countDevicesWithPropertyValueForCustomer(sessionInformation.getCustomerId(), propKey, propValue);
	}

	public List<InstalledApp> listInstalledAppsByPlatform(OsPlatform platform) {
		return deviceList.listInstalledAppsByPlatform(sessionInformation.getCustomerId(), platform);
	}

	public List<InstalledProfile> listInstalledProfilesByPlatform(OsPlatform platform) {
		return deviceList.listInstalledProfilesByPlatform(sessionInformation.getCustomerId(), platform);
	}
	
	public List<InstalledProfile> listInstalledProvisioningProfiles(Boolean isProvisioningProfile) {
		// Boolean filter passed through; the gateway decides how a null value is treated.
		return deviceList.listInstalledProvisioningProfiles(sessionInformation.getCustomerId(), isProvisioningProfile);
	}

	public List<InstalledApp> listOfRemovableAndroidAppsByDevices(List<Long> deviceIds) throws OperationFailedException {
		// The Android and iOS variants each come in a device-id form and a group-id form; only the
		// device-id forms declare OperationFailedException.
		return deviceList.getListOfRemovableAndroidAppsByDevices(deviceIds, sessionInformation.getCustomerId());
	}
	
	public List<InstalledApp> listOfRemovableAndroidAppsByDeviceGroups(List<Long> deviceGroupIds) {
		return deviceList.getListOfRemovableAndroidAppsByDeviceGroups(deviceGroupIds, sessionInformation.getCustomerId());
	}	
	
	public List<InstalledApp> listOfRemovableIosAppsByDevices(List<Long> deviceIds) throws OperationFailedException {
		return deviceList.getListOfRemovableIosAppsByDevices(deviceIds, sessionInformation.getCustomerId());
	}
	
	public List<InstalledApp> listOfRemovableIosAppsByDeviceGroups(List<Long> deviceGroupIds) {
		return deviceList.getListOfRemovableIosAppsByDeviceGroups(deviceGroupIds, sessionInformation.getCustomerId());
	}	
	
	public List<InstalledProfile> listInstalledProfilesByDevices(List<Long> deviceIds) {
		// Read from the gateway rather than DeviceList; the name says the result holds each
		// profile once across the devices.
		return deviceGateway.getListOfUniqueInstalledProfilesByDevices(deviceIds, sessionInformation.getCustomerId());
	}

	public List<InstalledApp> listInstalledAppsByDeviceAndStatus(Long deviceId, String status) {
		// The gateway call below takes no customer id. This check first confirms that the device
		// id is found for the session customer, and returns an empty list otherwise. Example: an
		// id from another customer yields an empty result rather than that device's apps.
		if (deviceList.listDevicesByDeviceIdAndCustomerId(Collections.singletonList(deviceId), sessionInformation.getCustomerId()).isEmpty()) {
			return new LinkedList<InstalledApp>();
		}
		return deviceGateway.getListInstalledAppsByDeviceAndStatus(deviceId, status);
	}
	
	public List<InstalledProfile> listInstalledProfilesByDeviceGroups(List<Long> deviceGroupIds, OsPlatform platform) {
		// Group-based profile lookup that also filters by platform.
		return deviceGateway.getListOfUniqueInstalledProfilesByDeviceGroups(deviceGroupIds, sessionInformation.getCustomerId(), platform);
	}	
	
	public List<Device> listFilteredDevices(DeviceFilterSettings filterSettings) {
		// Filtering rules live in DeviceFilterSettings and DeviceList; the customer scope is added
		// here.
		return deviceList.listFilteredDevices(sessionInformation.getCustomerId(), filterSettings);
	}

	public Device get(Long id) {
		// The lookup is scoped to the session customer. The result is read at once below without a
		// null check, so the id must resolve to a device that has a device group.
		Device tmpDevice = deviceGateway.find(id, sessionInformation.getCustomerId());

		// Snapshot of the fields whose change makes save run a compliance check. It overwrites
		// whatever an earlier get or create left on this instance.
		oldDeviceGroupId = tmpDevice.getDeviceGroup().getDeviceGroupId();
		oldDeviceOwner = tmpDevice.getDeviceOwner();
		// A null state is stored as DENIED_BY_COMPLIANCE. Example: with a null NAC state loaded
		// and then set to DENIED_BY_COMPLIANCE, save sees no change, while any other value counts
		// as a change.
		oldNacState = tmpDevice.getNacState() == null ? NACState.DENIED_BY_COMPLIANCE : tmpDevice.getNacState();
		oldEasState = tmpDevice.getEasState() == null ? EASState.DENIED_BY_COMPLIANCE : tmpDevice.getEasState();
		oldSmeState = tmpDevice.getSmeState() == null ? SMEState.DENIED_BY_COMPLIANCE : tmpDevice.getSmeState();

		return tmpDevice;
	}

	public void save(Device tmpDevice) throws OperationFailedException, NoMoreDevicesAllowedException {

		// Set by the comparisons below against the snapshot from get or create; when false, the
		// device is saved without a compliance check.
		boolean checkCompliance = false;

		// Checks whether saving is allowed under the customer's user management mode
		String userManagementMode = CustomerUtils.getUserManagementMode(tmpDevice.getDeviceGroup().getCustomer());
		// Runs before the comparison, so a refused save throws before any compliance event is
		// fired.
		deviceGateway.checkSaveAllowed(tmpDevice, userManagementMode);

		// After create the snapshot is null. Since Long.equals(null) is false, a device with a
		// group id always counts as changed there, so new devices are always checked. The group
		// and owner are read without null checks.
		checkCompliance = !tmpDevice.getDeviceGroup().getDeviceGroupId().equals(oldDeviceGroupId);
		checkCompliance |= !tmpDevice.getDeviceOwner().equals(oldDeviceOwner);
		// A null new state never counts as a change, so clearing a state does not by itself force
		// a check.
		checkCompliance |= tmpDevice.getNacState() != null && !tmpDevice.getNacState().equals(oldNacState);
		checkCompliance |= tmpDevice.getEasState() != null && !tmpDevice.getEasState().equals(oldEasState);
		checkCompliance |= tmpDevice.getSmeState() != null && !tmpDevice.getSmeState().equals(oldSmeState);

		if (checkCompliance) {
			logger.info("mandatory device information has changed - performing compliance check");
			// A new checker is built for each save instead of being injected.
			ComplianceChecker cc = new ComplianceChecker();
			ComplianceCheckerResult ccResult;
			try {
				ccResult = cc.checkDevice(tmpDevice);
				ComplianceEvent event = new ComplianceEvent(ccResult, tmpDevice);

				// CDI Event.fire notifies observers synchronously, so they run before the device
				// is persisted below, and an observer exception ends save here.
				complianceChangeEvents.fire(event);
			} catch (ComplianceCheckException e) {
				// A failed check aborts the save: the device is not persisted and the cause is
				// kept in the wrapped exception.
				throw new OperationFailedException("could not check compliance for " + tmpDevice, e);
			}


		}

		// Persisted with only the session user name. The snapshot is not refreshed afterwards, so
		// a second save on the same instance compares against the same old values.
		deviceGateway.save(tmpDevice, sessionInformation.getUserName());
	}

	public void saveImportedDevices(List<ExternalUser> extUsers, List<Device> devices, String userManagementMode) throws OperationFailedException, NoMoreDevicesAllowedException {
		// Bulk import bypasses the snapshot comparison and compliance check in save. The user
		// management mode is supplied by the caller, not read from the customer.
		deviceGateway.saveImportedDevices(extUsers, devices, sessionInformation.getCustomerId(), sessionInformation.getUserName(), userManagementMode);
	}

	public Device create(OsPlatform platform) {
		// Clearing every snapshot field makes the next save treat this device as changed, as
		// traced in save.
		oldDeviceGroupId = null;
		oldDeviceOwner = null;
		oldNacState = null;
		oldEasState = null;
		oldSmeState = null;
		// The new device is not persisted here; the caller must call save.
		return deviceCreator.create(platform);
	}
	
	public Device duplicate(Device original) throws OperationFailedException, NoMoreDevicesAllowedException {
		// Calling create clears any snapshot left by an earlier get on this instance, so a later
		// save of that earlier device compares against nulls.
		Device duplicate = create(original.getOs().getPlatform());
		// Example: an original named "Phone A" gives a copy named "Copy of Phone A".
		duplicate.setName("Copy of " + original.getName());
		duplicate.setDescription(original.getDescription());
		// The copy gets the original's group and owner objects from the getters, so the save below
		// checks compliance against the same group and owner.
		duplicate.setDeviceGroup(original.getDeviceGroup());
		duplicate.setEmail(original.getEmail());
		duplicate.setDeviceOwner(original.getDeviceOwner());
		duplicate.setPhonenumber(original.getPhonenumber());
		
		Map<String, DeviceProperty> propMap = original.getDeviceProperties();
		for (DeviceProperty prop : propMap.values()) {
			/*
			 * Only custom properties are copied; the ActiveSync ID is skipped
			 */
			if(prop.getType()!=null && prop.getType().equals(DevicePropertyType.custom) 
					&& !prop.getPropertyKey().equals("ActiveSync ID")){
				// Property key, value and type are copied one by one through setProperty.
				duplicate.setProperty(prop.getPropertyKey(), prop.getValue(), prop.getType());
			}
		}
		
		// Persisted through save, which runs the allowed-save check and, because create cleared
		// the snapshot, always runs the compliance check as well.
		save(duplicate);
		return duplicate;
	}

	public void delete(Device device) throws OperationFailedException {
		// Only the user name is passed; the gateway call receives no customer id.
		deviceGateway.delete(device, sessionInformation.getUserName());
	}

	public void deleteDevices(List<Long> deviceIds) {
		// The bulk form passes the session customer id along with the ids, unlike the
		// single-device delete.
		deviceGateway.deleteDevices(deviceIds, sessionInformation.getCustomerId(), sessionInformation.getUserName());
	}

	public int countDevicesOfUser(Long userId) {

		// A null user id returns 0 without a query.
		if (userId == null) {
			return 0;
		}

		return deviceList.countDevicesOfUser(sessionInformation.getCustomerId(), userId);
	}

	public List<Device> devicesOfUser() {

		// With no user id in the session, an empty list is returned without a query.
		if (sessionInformation.getUserId() == null) {
			return new LinkedList<Device>();
		}

		return deviceList.listDevicesOfUser(sessionInformation.getUserId(), sessionInformation.getCustomerId());
	}
	
	public List<Device> devicesOfUserAndName(String deviceName) {

		if (sessionInformation.getUserId() == null) {
			return new LinkedList<Device>();
		}

		return deviceList.listDevicesOfUserAndName(sessionInformation.getUserId(), sessionInformation.getCustomerId(), deviceName);
	}

	// Overload taking an explicit user id instead of the session's; a null id gives an empty list.
	public List<Device> devicesOfUserAndName(String deviceName, Long userId) {

		if (userId == null) {
			return new LinkedList<Device>();
		}

		return deviceList.listDevicesOfUserAndName(userId, sessionInformation.getCustomerId(), deviceName);
	}
	
	public String getPropertyValueOfDevice(Device device, String propKey) {
		// Only the device id is used from the object; the value is looked up under the session
		// customer.
		return deviceGateway.getPropertyValueOfDevice(device.getDeviceId(), propKey, sessionInformation.getCustomerId());
	}
	
	public void triggerSmcNowSilently(Device device) {
		// Unlike the other actions, this passes no timestamp or session data, only the device, to
		// the wizard's GCM trigger.
		installProfileWizard.triggerSmcViaGcm(device);
	}
	
	@PreDestroy
	public void destroy() {
		this.deviceGateway.destroy();
	}
}
