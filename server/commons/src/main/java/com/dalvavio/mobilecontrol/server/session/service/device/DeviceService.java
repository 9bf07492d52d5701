package com.dalvavio.mobilecontrol.server.session.service.device;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ContainerState;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceCreator;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.EASState;
import com.dalvavio.mobilecontrol.server.commons.device.NACState;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.ActivationLockBypassWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.AirPlayWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.AppInstallWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.AppUninstallWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.ContainerLockWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.ContainerRemoveAllSettingsWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.ContainerResetPasswordWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.ContainerUnlockWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.DeviceDecommissionWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.DeviceLocateWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.DeviceLockWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.DeviceWipeWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.EnrollmentWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.InstallProfileWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.MessageWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.ProfileUninstallWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.RemoveLockCodeWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.ResetAppProtectionPasswordWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.SMSecDecommissionWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.ScheduleOsUpdateWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.SynchronizationWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.TriggerSmsecScanNowWizard;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Device operations of the current session. Delegates to the transition
 * wizards and the device DAO, using the customer and user of the session.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class,
        ServiceExceptionInterceptor.class })
public class DeviceService implements Serializable {

    // Needed because the class is Serializable. The snapshot fields are serialized together with
    // the injected references.
    private static final long serialVersionUID = 6664076746868411592L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private DeviceDAO deviceDAO;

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
    
    @Inject
    private DeviceCreator deviceCreator;
    
    @Inject
    private ScheduleOsUpdateWizard osUpdateWizard;

    // Snapshot of the device as it was last loaded by get or reset by create, kept per instance.
    // Because the class is @Dependent, each injection point has its own snapshot, and calls on one
    // instance must follow the order get/create then save.
    private Long oldDeviceGroupId;

    private DeviceOwner oldDeviceOwner;

    private NACState oldNacState;

    private EASState oldEasState;

    private ContainerState oldSmeState;

    /**
     * Triggers the enrollment of the device
     * 
     * @param deviceId
     */
    public void enrollDeviceNow(Long deviceId) {
        // Every wizard call in this class is stamped with new Date() as its time, so the action
        // counts as requested now. The customer, user name and transition creator always come from
        // the session.
        enrollmentWizard.enrollDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator(), false);
    }

    /**
     * Enrolls the given list of devices
     * 
     * @param devicesId
     */
    public void enrollDevicesNow(List<Long> devicesId) {
        // The final false selects device enrollment. The list variant enrollDalvavioContainer(List)
        // passes true.
        this.enrollmentWizard.enrollDevices(devicesId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator(), false);
    }

    /**
     * Enroll Dalvavio Container to the given device
     * 
     * @param deviceId
     * @return the created transition
     */
    public Transition enrollDalvavioContainer(Long deviceId) {
        // Same call as enrollDeviceNow, except that the final flag is true. That flag is what
        // separates container enrollment from device enrollment.
        return enrollmentWizard.enrollDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator(),
                true);
    }

    /**
     * Enroll Dalvavio Container to the given list of devices
     * 
     * @param devicesId
     */
    public void enrollDalvavioContainer(List<Long> devicesId) {
        this.enrollmentWizard.enrollDevices(devicesId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator(), true);
    }

    /**
     * Tries to reconfigure the SMC app of the passed device.
     * 
     * @param deviceId
     */
    public void reconfigureSmcAppForDeviceNow(Long deviceId) {
        this.enrollmentWizard.reconfigureSmcApp(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Reconfigures the SMC App on the given devices.
     * 
     * @param devicesId
     */
    public void reconfigureSmcAppForDevicesNow(List<Long> devicesId) {
        this.enrollmentWizard.reconfigureSmcAppForDevices(devicesId,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    
    /**
     * Container Lock a Device now
     * @param deviceId
     */
    public void containerLockNowForDevice(Long deviceId) {
        this.containerLockWizard.containerLockForDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Container Lock a list of devices
     * @param deviceId
     */
    public void containerLockNowForDevices(List<Long> deviceId) {
        this.containerLockWizard.containerLockForDevices(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Container Unlock a Device
     * @param deviceId
     */
    public void containerUnlockNowForDevice(Long deviceId) {
        this.containerUnlockWizard.containerUnlockForDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Container Unlock a list of devices
     * @param deviceId
     */
    public void containerUnlockNowForDevices(List<Long> deviceId) {
        this.containerUnlockWizard.containerUnlockForDevices(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Container Remove All Settings Command for a device
     * @param deviceId
     */
    public void containerRemoveAllSettingsNowForDevice(Long deviceId) {
        this.containerRemoveAllSettingsWizard.containerRemoveAllSettingsForDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Container Remove All Settings Command for a list of devices
     * @param deviceId
     */
    public void containerRemoveAllSettingsNowForDevices(List<Long> deviceId) {
        this.containerRemoveAllSettingsWizard.containerRemoveAllSettingsForDevices(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Container Reset Password Command for a device
     * @param deviceId
     */
    public void containerResetPasswordNowForDevice(Long deviceId) {
        this.containerResetPasswordWizard.containerResetPasswordForDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Container Reset Password Command for a list of devices
     * @param deviceId
     */
    public void containerResetPasswordNowForDevices(List<Long> deviceId) {
        this.containerResetPasswordWizard.containerResetPasswordForDevices(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Triggers the synchronization of the device
     *
     */
    public void syncDeviceNow(Long deviceId) {
        synchronizationWizard.synchronizeDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Synchronizes the given list of devices.
     * 
     * @param devicesId
     */
    public void syncDevicesNow(List<Long> devicesId) {
        synchronizationWizard.synchronizeDevices(devicesId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Synchronizes all devices within the given device groups of the given
     * platform type.
     * 
     * @param deviceGroupIds
     * @param osPlatform
     */
    public void syncDevicesNowInDeviceGroupsByPlatform(
            List<Long> deviceGroupIds, OsPlatform osPlatform) {
        synchronizationWizard.synchronizeDevicesInDeviceGroupsByPlatform(
                deviceGroupIds, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), osPlatform,
                sessionInformation.getTransitionCreator());
    }

    /**
     * Triggers the device lock of the device
     *
     */
    public void lockDeviceNow(Long deviceId, String lockScreenMessage,
            String lockScreenPhonenumber) {
        deviceLockWizard.lockDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), lockScreenMessage,
                lockScreenPhonenumber, sessionInformation.getTransitionCreator());
    }

    /**
     * Locks the given list of devices.
     * 
     * @param devicesIds
     */
    public void lockDevicesNow(List<Long> devicesIds, String lockScreenMessage,
            String lockScreenPhonenumber) {
        this.deviceLockWizard.lockDevices(devicesIds, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), lockScreenMessage,
                lockScreenPhonenumber, sessionInformation.getTransitionCreator());

    }

    /**
     * Removes the lock code of the device
     *
     */
    public void removeLockCodeNow(Long deviceId, String password) {
        removeLockCodeWizard.removeLockCode(deviceId, password, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Decommission the given device
     * 
     * @param deviceId
     */
    public void decommissionDeviceNow(Long deviceId) {
        deviceDecommissionWizard.decommissionDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());

    }

    /**
     * Decommissions the given list of devices.
     * 
     * @param ids
     */
    public void decommissionDevicesNow(List<Long> ids) {
        this.deviceDecommissionWizard.decommissionDevices(ids, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }
    
    /**
     * Decommissions  SMSec from single device
     * @param deviceId
     */
    public void decommissionSMSecNow(Long deviceId) {
        this.smSecDecommissionWizard.decommissionSMSecForDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }
    
    /**
     * Triggers a SMSec scan for the device
     * @param deviceId
     */
    public void triggerSMSecScanNow(Long deviceId){
        this.triggerSmsecScanNowWizard.triggerSMSecScanForDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Decommissions SMSec from devices
     * @param ids
     */
    public void decommissionSMSecNow(List<Long> ids) {
        this.smSecDecommissionWizard.decommissionSMSecForDevices(ids, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Triggers to locate a device
     * 
     * @param deviceId
     */
    public void locateDeviceNow(Long deviceId) {
        deviceLocateWizard.locateDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Requests AirPlay mirroring on a device
     * 
     * @param deviceId
     * @param airplayDestinationJson
     */
    public void requestAirPlayMirroringNow(Long deviceId,
            String airplayDestinationJson) {
        airPlayWizard.requestAirPlay(deviceId, airplayDestinationJson,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Resets the App Protection Password of the given device
     * 
     * @param deviceId
     */
    public void resetAppProtectionPasswordNow(Long deviceId) {
        resetAppProtectionPasswordWizard.resetAppProtectionPassword(deviceId,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Wipes the given device
     * 
     * @param deviceId
     */
    public void wipeDeviceNow(Long deviceId) {
        deviceWipeWizard.wipeDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Wipe the given list of devices.
     * 
     * @param ids
     */
    public void wipeDevices(List<Long> ids) {
        this.deviceWipeWizard.wipeDevices(ids, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Sends a text message to the given list of device ids
     * 
     * @param devicesId
     * @param textMessage
     */
    public void sendTextMessageToDevices(List<Long> devicesId,
            String textMessage) {
        this.messageWizard.sendMessageToDevices(devicesId, textMessage,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Sends a text message to the given device.
     * 
     * @param deviceId
     * @param textMessage
     * @throws EncryptionException
     * @throws UnsupportedEncodingException
     */
    public void sendTextMessageToDevice(Long deviceId, String textMessage)
            throws UnsupportedEncodingException, EncryptionException {
        this.messageWizard.sendMessageToDevice(deviceId, textMessage,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    public void uninstallProfileForSingleDevice(Long id,
            InstalledProfile tmpInstalledProfileToDelete)
            throws PersistenceOperationException {
        profileUninstallWizard.uninstallProfileForDevice(id,
                tmpInstalledProfileToDelete, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    public void uninstallProfileForDevices(List<Long> ids,
            InstalledProfile tmpInstalledProfileToDelete) {
        profileUninstallWizard.uninstallProfileForDevices(ids,
                tmpInstalledProfileToDelete, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    public void uninstallAppForSingleDevice(Long id, InstalledApp tmpInstalledAppToDelete)
            throws PersistenceOperationException {
        appUninstallWizard.uninstallAppForDevice(id,
                tmpInstalledAppToDelete, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    public void uninstallAppForDevices(List<Long> ids, InstalledApp tmpInstalledAppToDelete) {
        appUninstallWizard.uninstallAppForDevices(ids,
                tmpInstalledAppToDelete, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Install Profile on a single Device
     * 
     * @param id
     * @param managedObjectId
     * @throws PersistenceOperationException
     */
    public void installProfileForSingleDevice(Long id, Long managedObjectId)
            throws PersistenceOperationException {
        installProfileWizard.installProfileForDevice(id, managedObjectId,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Installs Profiles on the given devices
     * 
     * @param ids
     * @param managedObjectId
     */
    public void installProfileForDevices(List<Long> ids, Long managedObjectId) {
        installProfileWizard.installProfileForDevices(ids, managedObjectId,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Assigns a Windows Phone profile to a list of devices.
     * 
     * @param ids
     * @param managedObjectId
     * @param triggerMdm
     */
    public void assignWinPhoneProfileForDevices(List<Long> ids,
            Long managedObjectId, boolean triggerMdm) {
        // Unlike the install calls, the profile assignment calls pass no date and no transition
        // creator. The ManagedObjectType argument is the only difference between the phone and
        // desktop variants.
        installProfileWizard.assignWinProfileForDevices(ids, managedObjectId,
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), triggerMdm,
                ManagedObjectType.winphoneProfile);

    }

    /**
     * Assigns a Windows Desktop profile to a list of devices.
     * 
     * @param ids
     * @param managedObjectId
     * @param triggerMdm
     */
    public void assignWinDesktopProfileForDevices(List<Long> ids,
            Long managedObjectId, boolean triggerMdm) {
        installProfileWizard.assignWinProfileForDevices(ids, managedObjectId,
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), triggerMdm,
                ManagedObjectType.windesktopProfile);

    }

    /**
     * Assigns Windows Phone profiles to the devices in given device groups.
     * 
     * @param ids
     * @param managedObjectId
     * @param triggerMdm
     */
    public void assignWinPhoneProfileForDeviceGroups(List<Long> ids,
            Long managedObjectId, boolean triggerMdm) {
        installProfileWizard.assignWinProfileForDeviceGroups(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), triggerMdm,
                ManagedObjectType.winphoneProfile);
    }

    /**
     * Assigns Windows Desktop profiles to the devices in given device groups.
     * 
     * @param ids
     * @param managedObjectId
     * @param triggerMdm
     */
    public void assignWinDesktopProfileForDeviceGroups(List<Long> ids,
            Long managedObjectId, boolean triggerMdm) {
        installProfileWizard.assignWinProfileForDeviceGroups(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), triggerMdm,
                ManagedObjectType.windesktopProfile);
    }

    /**
     * Assigns (no transition) a Windows IoT policy to a list of device groups
     * 
     * @param ids
     * @param managedObjectId
     * @param triggerMdm
     */
    public void assignWindowsIotPolicyForDeviceGroups(List<Long> ids,
            Long managedObjectId, boolean triggerMdm) {
        // Takes no date and no transition creator, matching the "no transition" note above.
        installProfileWizard.assignWindowsIotPolicyForDeviceGroups(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), triggerMdm);
    }    

    /**
     * Assigns (no transition) a Windows IoT policy to a list of devices
     * 
     * @param ids
     * @param managedObjectId
     * @param triggerMdm
     */
    public void assignWindowsIotPolicyForDevices(List<Long> ids,
            Long managedObjectId, boolean triggerMdm) {
        installProfileWizard.assignWindowsIotPolicyForDevices(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), triggerMdm);
    }

    /**
     * Assigns Android profiles to devices
     * 
     * @param ids
     * @param managedObjectId
     * @param profiletype
     * @param trigger
     */
    public void assignAndroidProfileForDevices(List<Long> ids,
            Long managedObjectId, AndroidProfileType profiletype,
            boolean trigger) {
        // The profile type and trigger flag are passed through unchanged. No transition creator is
        // passed.
        installProfileWizard.assignAndroidProfileForDevices(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), profiletype, trigger);
    }

    /**
     * Assigns Android profiles to the devices in given device groups
     * 
     * @param ids
     * @param managedObjectId
     * @param profiletype
     * @param trigger
     */
    public void assignAndroidProfileForDeviceGroups(List<Long> ids,
            Long managedObjectId, AndroidProfileType profiletype,
            boolean trigger) {
        installProfileWizard.assignAndroidProfileForDeviceGroups(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), profiletype, trigger);
    }

    /**
     * Assigns (no transition) an Android IoT policy to a list of devices
     * 
     * @param ids
     * @param managedObjectId
     * @param triggerCloud
     */
    public void assignAndroidIotPolicyForDevices(List<Long> ids,
            Long managedObjectId, boolean triggerCloud) {
        installProfileWizard.assignAndroidIotPolicyForDevices(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), triggerCloud);
    }

    /**
     * Assigns (no transition) an Android IoT policy to a list of device groups
     * 
     * @param ids
     * @param managedObjectId
     * @param triggerCloud
     */
    public void assignAndroidIotPolicyForDeviceGroups(List<Long> ids,
            Long managedObjectId, boolean triggerCloud) {
        installProfileWizard.assignAndroidIotPolicyForDeviceGroups(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), triggerCloud);
    }

    /**
     * Assigns ios profiles to devices
     * 
     * @param ids
     * @param managedObjectId
     * @param profileType
     * @param trigger
     */
    public void assignIosProfileForDevices(List<Long> ids,
            Long managedObjectId, IosProfileType profileType, boolean trigger) {
        installProfileWizard.assignIosProfileForDevices(ids, managedObjectId,
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), profileType, trigger);
    }

    /**
     * Assigns iOS profiles to the devices in given device groups
     * 
     * @param ids
     * @param managedObjectId
     * @param profileType
     * @param trigger
     */
    public void assignIosProfileForDeviceGroups(List<Long> ids,
            Long managedObjectId, IosProfileType profileType, boolean trigger) {
        installProfileWizard.assignIosProfileForDeviceGroups(ids,
                managedObjectId, sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), profileType, trigger);
    }

    /**
     * Transfers the TaskBundle to a list of device ids
     * 
     * @param ids
     * @param managedObjectId
     */
    public void transferTaskBundleForDevices(List<Long> ids,
            Long managedObjectId) {
        taskBundleWizard.createTaskBundleTransitionForDevices(ids,
                managedObjectId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Assign a task bundle to a single device
     * 
     * @param id
     * @param managedObjectId
     * @throws UnknownException
     */
    public void transferTaskBundleForSingleDevice(Long id, Long managedObjectId)
            throws UnknownException {
        taskBundleWizard.createTaskBundleTransitionForDevice(id,
                managedObjectId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Install App on a single device
     * 
     * @param id
     * @param managedObjectId
     * @throws PersistenceOperationException
     */
    public void installAppForSingleDevice(Long id, Long managedObjectId)
            throws PersistenceOperationException {
        // The false flag is passed to the wizard unchanged. installAppForDevices passes the same
        // value.
        appInstallWizard.installAppForDevice(id, managedObjectId, false,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Installs the app for the given devices
     * 
     * @param ids
     *            the device ids
     * @param managedObjectId
     *            the app id
     */
    public void installAppForDevices(List<Long> ids, Long managedObjectId) {
        appInstallWizard.installAppForDevices(ids, managedObjectId, false,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Calls activation lock bypass for one device
     * 
     * @param deviceId
     */
    public void activationLockBypassForDeviceNow(Long deviceId) {
        activationLockBypassWizard.activationLockBypassForDevice(deviceId,
                new Date(), sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }

    /**
     * Changes the devicegroup of a list of devices
     * 
     * @param deviceIds
     * @param deviceGroupId
     * @throws OperationFailedException
     */
    public void changeDeviceGroupForDevices(List<Long> deviceIds,
            Long deviceGroupId) throws OperationFailedException {
        deviceDAO.changeDeviceGroup(deviceIds, deviceGroupId,
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName());
    }

    /**
     * Changes the NAC state of a list of devices
     * 
     * @param deviceIds
     * @param nacState
     * @throws OperationFailedException
     */
    public void changeNacStateForDevices(List<Long> deviceIds, NACState nacState)
            throws OperationFailedException {
        deviceDAO.changeNacState(deviceIds, nacState,
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName());
    }

    /**
     * Changes the EAS state of a list of devices
     * 
     * @param deviceIds
     * @param easState
     * @throws OperationFailedException
     */
    public void changeEasStateForDevices(List<Long> deviceIds, EASState easState)
            throws OperationFailedException {
        deviceDAO.changeEasState(deviceIds, easState,
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName());
    }

    /**
     * Changes the state of the Container for a list of devices and silently
     * triggers the SMC of each changed device
     * 
     * @param deviceIds
     * @param smeState
     * @throws OperationFailedException
     */
    public void changeContainerStateForDevices(List<Long> deviceIds,
            ContainerState smeState) throws OperationFailedException {
        // The SMC of every device returned by the DAO is triggered only after the state change has
        // been made. If one trigger throws, the remaining devices are not triggered, but the state
        // change has already been made.
        List<Device> devices = deviceDAO.changeContainerState(deviceIds, smeState,
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName());
        for (Device device : devices) {
            triggerSmcNowSilently(device);
        }
    }

    /**
     * Returns the list of devices of the customer
     */
    public List<Device> list() {
        // Every query here is limited to the session customer.
        return deviceDAO.list(sessionInformation.getCurrentCustomerId());
    }

    public Number countDevicesWithPropertyValueForCustomer(String propKey,
            String propValue) {
        return deviceDAO.countDevicesWithPropertyValueForCustomer(
                sessionInformation.getCurrentCustomerId(), propKey, propValue);
    }

    /**
     * Convenience method to list apps by platform
     * 
     * @param platform
     */
    public List<InstalledApp> listInstalledAppsByPlatform(OsPlatform platform) {
        return deviceDAO.listInstalledAppsByPlatform(
                sessionInformation.getCurrentCustomerId(), platform);
    }

    /**
     * Convenience method to list profiles by platform
     * 
     * @param platform
     */
    public List<InstalledProfile> listInstalledProfilesByPlatform(
            OsPlatform platform) {
        return deviceDAO.listInstalledProfilesByPlatform(
                sessionInformation.getCurrentCustomerId(), platform);
    }

    public List<InstalledProfile> listInstalledProvisioningProfiles(
            Boolean ipp) {
        return deviceDAO.listInstalledProvisioningProfiles(
                sessionInformation.getCurrentCustomerId(), ipp);
    }

    public List<InstalledApp> listOfRemovableAndroidAppsByDevices(
            List<Long> deviceIds) throws OperationFailedException {
        return deviceDAO.getListOfRemovableAndroidAppsByDevices(deviceIds,
                sessionInformation.getCurrentCustomerId());
    }

    public List<InstalledApp> listOfRemovableAndroidAppsByDeviceGroups(
            List<Long> deviceGroupIds) {
        return deviceDAO.getListOfRemovableAndroidAppsByDeviceGroups(
                deviceGroupIds, sessionInformation.getCurrentCustomerId());
    }

    public List<InstalledApp> listOfRemovableIosAppsByDevices(
            List<Long> deviceIds) throws OperationFailedException {
        return deviceDAO.getListOfRemovableIosAppsByDevices(deviceIds,
                sessionInformation.getCurrentCustomerId());
    }

    public List<InstalledApp> listOfRemovableIosAppsByDeviceGroups(
            List<Long> deviceGroupIds) {
        return deviceDAO.getListOfRemovableIosAppsByDeviceGroups(
                deviceGroupIds, sessionInformation.getCurrentCustomerId());
    }

    public List<InstalledProfile> listInstalledProfilesByDevices(
            List<Long> deviceIds) {
        return deviceDAO.getListOfUniqueInstalledProfilesByDevices(deviceIds,
                sessionInformation.getCurrentCustomerId());
    }

    public List<InstalledApp> listInstalledAppsByDeviceAndStatus(Long deviceId,
            String status) {
        if (deviceDAO.listDevicesByDeviceIdAndCustomerId(Collections.singletonList(deviceId),
                sessionInformation.getCurrentCustomerId()).isEmpty()) {
            return new LinkedList<InstalledApp>();
        }
        return deviceDAO.getListInstalledAppsByDeviceAndStatus(deviceId, status);
    }

    public List<InstalledProfile> listInstalledProfilesByDeviceGroups(
            List<Long> deviceGroupIds, OsPlatform osPlatform) {
        return deviceDAO.getListOfUniqueInstalledProfilesByDeviceGroups(
                deviceGroupIds, sessionInformation.getCurrentCustomerId(),
                osPlatform);
    }

    /**
     * Returns the list of devices of the customer, which match the filter
     * settings @see {@link DeviceFilterSettings}
     */
    public List<Device> listFilteredDevices(DeviceFilterSettings filterSettings) {
        // The filter is applied by the DAO within the session customer only.
        return deviceDAO.listFilteredDevices(
                sessionInformation.getCurrentCustomerId(), filterSettings);
    }

    /**
     * Returns the device with the given id and loads the requested
     * collections of that device. Remembers the current group, owner and
     * states of the device for the compliance check in {@link #save(Device)}.
     * 
     * @param id
     * @param collectionsToFetch
     */
    public Device get(Long id, boolean withCustomerProperties,
            boolean withScanDetails, boolean withAssignedManagedObjectProps,
            Object... collectionsToFetch) {
        Device tmpDevice = deviceDAO.findDeviceAndLoadCollections(id,
                sessionInformation.getCurrentCustomerId(),
                withCustomerProperties, withScanDetails,
                withAssignedManagedObjectProps, false, collectionsToFetch);

        // Remembers the pre-edit values for the compliance check in save(Device). This assumes the
        // DAO found the device and that it has a group, otherwise this line throws a
        // NullPointerException.
        oldDeviceGroupId = tmpDevice.getDeviceGroup().getDeviceGroupId();
        oldDeviceOwner = tmpDevice.getDeviceOwner();
        // A missing state is remembered as DENIED_BY_COMPLIANCE. For example, a device with no NAC
        // state saved with NAC state DENIED_BY_COMPLIANCE does not count as changed, but saving it
        // with any other NAC state does.
        oldNacState = tmpDevice.getNacState() == null ? NACState.DENIED_BY_COMPLIANCE
                : tmpDevice.getNacState();
        oldEasState = tmpDevice.getEasState() == null ? EASState.DENIED_BY_COMPLIANCE
                : tmpDevice.getEasState();
        oldSmeState = tmpDevice.getContainerState() == null ? ContainerState.DENIED_BY_COMPLIANCE
                : tmpDevice.getContainerState();

        return tmpDevice;
    }

    // Compares the device against the state remembered by the last get(Long, ...) or
    // create(OsPlatform) on this instance. A change of group, owner, NAC, EAS or container state
    // makes the DAO run the compliance check. Both getDeviceGroup().getDeviceGroupId() and
    // getDeviceOwner() must be non-null here, or the comparisons throw a NullPointerException.
    public void save(Device tmpDevice) throws OperationFailedException, NoMoreDevicesAllowedException, ExternalServiceIOException, ExternalServicePreconditionException {
        // check preconditions for saving a device
        String userManagementMode = CustomerUtils.getUserManagementMode(tmpDevice.getDeviceGroup().getCustomer());
        // The user management mode comes from the customer of the device's own group, not from the
        // session customer. The save is refused here before any compliance flag is computed.
        deviceDAO.checkSaveAllowed(tmpDevice, userManagementMode);

        // After create() the remembered group id is null, so equals(null) is false and a new
        // device is always flagged for compliance, provided its group id is set.
        boolean checkCompliance = !tmpDevice.getDeviceGroup().getDeviceGroupId()
                .equals(oldDeviceGroupId);
        checkCompliance |= !tmpDevice.getDeviceOwner().equals(oldDeviceOwner);
        // A null state on the device to be saved never sets the flag. Only a non-null state that
        // differs from the remembered one does.
        checkCompliance |= tmpDevice.getNacState() != null
                && !tmpDevice.getNacState().equals(oldNacState);
        checkCompliance |= tmpDevice.getEasState() != null
                && !tmpDevice.getEasState().equals(oldEasState);
        checkCompliance |= tmpDevice.getContainerState() != null
                && !tmpDevice.getContainerState().equals(oldSmeState);

        // This is the only place the compliance flag is used. It is passed with the logged-in user
        // name, not the customer id.
        deviceDAO.save(tmpDevice, sessionInformation.getLoggedInUserName(),
                checkCompliance);
    }

    public void saveImportedDevices(List<ExternalUser> extUsers,
            List<Device> devices, String userManagementMode)
            throws NoMoreDevicesAllowedException, ExternalServiceIOException, ExternalServicePreconditionException {
        // Unlike save(Device), no compliance flag is computed here and the snapshot is neither
        // used nor changed.
        deviceDAO.saveImportedDevices(extUsers, devices,
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(), userManagementMode);
    }

    /**
     * Creates a Device object, but does not persist it.
     * 
     * @param platform
     * @return a (new) device
     */
    public Device create(OsPlatform platform) {
        // Clears the snapshot so that the following save(Device) treats the device as new and
        // flags it for compliance.
        oldDeviceGroupId = null;
        oldDeviceOwner = null;
        oldNacState = null;
        oldEasState = null;
        oldSmeState = null;
        return deviceCreator.create(platform);
    }

    /**
     * Duplicates (copies) the given device and saves the copy.
     * 
     * @param original
     * @return the saved copy
     * @throws OperationFailedException
     */
    public Device duplicate(Device original) throws OperationFailedException, NoMoreDevicesAllowedException, ExternalServiceIOException, ExternalServicePreconditionException {
        // create() clears the snapshot from any earlier get(). After duplicate(), a save() of a
        // previously fetched device on this instance compares against nulls and is flagged for
        // compliance.
        Device duplicate = create(original.getOs().getPlatform());
        // Example: a device named "Laptop" is copied as "Copy of Laptop". NAC, EAS and container
        // states are not copied, so the copy keeps whatever DeviceCreator sets.
        duplicate.setName("Copy of " + original.getName());
        duplicate.setDescription(original.getDescription());
        duplicate.setDeviceGroup(original.getDeviceGroup());
        duplicate.setEmail(original.getEmail());
        duplicate.setDeviceOwner(original.getDeviceOwner());
        duplicate.setPhonenumber(original.getPhonenumber());
        Map<String, DeviceProperty> propMap = original.getDeviceProperties();
        for (DeviceProperty prop : propMap.values()) {
            // Only custom properties are copied, and the "ActiveSync ID" property is excluded, so
            // the copy does not share that value with the original. A property with a null type is
            // skipped. A custom property must have a non-null key, or this line throws a
            // NullPointerException.
            if (prop.getType() != null
                    && prop.getType().equals(DevicePropertyType.custom)
                    && !prop.getPropertyKey().equals("ActiveSync ID")) {
                duplicate.setProperty(prop.getPropertyKey(), prop.getValue(),
                        prop.getType());
            }
        }
        // Saved through save(Device), so the same precondition check and device-limit exceptions
        // apply as for a manually created device.
        save(duplicate);

        return duplicate;
    }

    /**
     * Deletes the device from the database
     * 
     * @param device
     */
    public void delete(Device device) throws ExternalServiceIOException, ExternalServicePreconditionException {
        // The device's group and customer must be loaded. A customer id that differs from the
        // session customer aborts the delete with an unchecked SecurityException.
        if (!device.getDeviceGroup().getCustomer().getCustomerId()
                .equals(sessionInformation.getCurrentCustomerId())) {
            throw new SecurityException(
                    "Not allowed to delete " + device
                            + " . CustomerId does not match!");
        }
        // The final true is passed to the DAO unchanged for every single-device delete.
        deviceDAO.delete(device.getDeviceId(),
                sessionInformation.getLoggedInUserName(), true);

    }

    /**
     * Delete all given devices
     * 
     * @param devices
     * @throws ExternalServicePreconditionException 
     * @throws ExternalServiceIOException 
     */
    public void deleteDevices(List<Device> devices) throws ExternalServiceIOException, ExternalServicePreconditionException {

        // Every device is checked before anything is deleted. A single device of another customer
        // makes the whole call fail with the unchecked SecurityException and nothing is passed to
        // the DAO. An empty list passes straight through to the DAO.
        for (Device d : devices) {
            if (!d.getDeviceGroup().getCustomer().getCustomerId()
                    .equals(sessionInformation.getCurrentCustomerId())) {
                throw new SecurityException(
                        "Not allowed to delete " + d
                                + " . CustomerId does not match!");
            }
        }

        deviceDAO.deleteDevices(devices,
                sessionInformation.getLoggedInUserName());

    }

    /**
     * Counts the devices, for which the user is the device owner.
     * @param userId
     * @return the number of devices, 0 if no user id is given
     */
    public int countDevicesOfUser(Long userId) {
        // A null user id returns 0 without querying the DAO.
        if (userId == null) {
            return 0;
        } else {
            return deviceDAO.countDevicesOfUser(
                    sessionInformation.getCurrentCustomerId(), userId);
        }
    }

    /**
     * get all devices assigned to the logged in user.
     */
    public List<Device> devicesOfUser() {
        // Without a logged-in user, a new, empty and mutable list is returned instead of querying
        // the DAO. The longValue() calls below also require a non-null current customer id.
        if (sessionInformation.getLoggedInUserId() == null) {
            return new LinkedList<Device>();
        }

        return deviceDAO.listDevicesOfUser(sessionInformation
                .getLoggedInUserId().longValue(), sessionInformation
                .getCurrentCustomerId().longValue());
    }

    /**
     * get all devices assigned to the logged in user.
     * 
     * @param platforms
     *            Only get devices of the given platforms
     */
    public List<Device> devicesOfUser(List<OsPlatform> platforms) {
        // Same guard as devicesOfUser(). The platform filter is applied only by the DAO.
        if (sessionInformation.getLoggedInUserId() == null) {
            return new LinkedList<Device>();
        }

        return deviceDAO.listDevicesOfUser(sessionInformation
                .getLoggedInUserId().longValue(), sessionInformation
                .getCurrentCustomerId().longValue(), platforms);
    }

    /**
     * List of devices of the logged in user with the given device name
     * 
     * @param deviceName
     */
    public List<Device> devicesOfUserAndName(String deviceName) {
        // Without a logged-in user, an empty list is returned and the name is never looked up.
        if (sessionInformation.getLoggedInUserId() == null) {
            return new LinkedList<Device>();
        }

        return deviceDAO
                .listDevicesOfUserAndName(sessionInformation.getLoggedInUserId(), sessionInformation.getCurrentCustomerId(), deviceName);
    }

    /**
     * List all devices of the given userid and device name
     * @param deviceName
     * @param userId
     */
    public List<Device> devicesOfUserAndName(String deviceName, Long userId) {
        // Here the user is given by the caller, not the session, but the customer is still the
        // session customer. A null user id gives an empty list.
        if (userId == null) {
            return new LinkedList<Device>();
        }
        return deviceDAO.listDevicesOfUserAndName(userId, sessionInformation.getCurrentCustomerId(), deviceName);
    }

    /**
     * Returns the property value of the given device and the given key
     * @param device
     * @param propKey
     */
    public String getPropertyValueOfDevice(Device device, String propKey) {
        // The device must be non-null. Only its id is used, and it is scoped to the session
        // customer.
        return deviceDAO.getPropertyValueOfDevice(device.getDeviceId(), propKey, sessionInformation.getCurrentCustomerId());
    }

    /**
     * Counts the number of assigned device to the customer with customerId. This
     * method can only be used by MTA accounts or for the current customer.
     * 
     * @param customerId
     * @return number of devices assigned to the customer
     */
    public int countAssignedDevicesToCustomer(Long customerId) {
        // MTA accounts may count devices of any customer. Everyone else may only count devices of
        // the session customer. A null customerId from a non-MTA session fails the equals check
        // and throws.
        if (!sessionInformation.isMtaAccount()
                && !sessionInformation.getCurrentCustomerId()
                        .equals(customerId)) {
            throw new SecurityException(
                    "non mta tries to count devices of customerid " + customerId);
        }

        return deviceDAO.countAssignedDevicesToCustomer(customerId);

    }

    /**
     * Silently triggers the SMC app of the device, via GCM on Android and via
     * APNS on iOS
     * @param device
     */
    public void triggerSmcNowSilently(Device device) {
        // Only Android (GCM) and iOS (APNS) devices are triggered. For any other platform this
        // method does nothing and gives no error.
        if (device.getOs().isAndroidPlatform()) {
            installProfileWizard.triggerSmcViaGcm(device);
        } else if (device.getOs().isIosPlatform()) {
            installProfileWizard.triggerSmcViaApns(device);
        }
    }
    
    public void triggerSmSecNowSilently(Device device) {
        // GCM is always used here, whatever the platform of the device.
        installProfileWizard.triggerSmSecViaGcm(device);
    }

    public List<Device> listDevicesForVppDeviceAssignment(List<Os> osList) {
        return deviceDAO.listDevicesForVppDeviceAssignment(
                sessionInformation.getCurrentCustomerId(), osList);
    }

    /**
     * Schedules an OS update for the device
     * @param deviceId
     */
    public void enforceOsUpdateNow(Long deviceId) {
        osUpdateWizard.scheduleOsUpdateForDevice(deviceId, new Date(),
                sessionInformation.getCurrentCustomerId(),
                sessionInformation.getLoggedInUserName(),
                sessionInformation.getTransitionCreator());
    }
}
