/*
 * Checks the rules TransitionUtilsService applies before a device action is created: lock,
 * message, wipe, work profile wipe, locate, decommission and delete. Each determine method returns
 * a TransitionErrorCodes value. The result depends on the device's OS platform and version,
 * managed state and management type, the customer's switches, and whether an admin or the SSP
 * asks. Devices come from the device helper, and allow turns switches on in the one Customer the
 * instance holds. JUnit 4 makes a new instance for each test, so switches set in one test do not
 * reach another.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import static org.junit.Assert.assertEquals;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;

import org.junit.Test;

public class TransitionUtilsServiceTest {

    /**
     * Built directly with no dependencies; the rules under test take all their input as arguments.
     */
    private final TransitionUtilsService service = new TransitionUtilsService();
    /**
     * Starts with no properties, so every switch is off until allow sets it.
     */
    private final Customer customer = new Customer();

    @Test
    public void eachActionRefusesTheOsPlatformsItsWizardCancels() {
        // lock and message leave Windows desktop out, wipe and locate take it; macOS none of them
        allow(CustomerPropertyKeys.GENERAL_ALLOW_ADMIN_LOCATE);
        Device desktop = device(OsPlatform.windowsdesktop, "10.0", ManagedState.managed, ManagementType.FULL_MDM);
        // Lock is refused for Windows desktop on OS grounds even though the device is managed.
        assertEquals(TransitionErrorCodes.ERROR_DEVICE_OS_WRONG, service.determineLockTransitionErrorCode(desktop, customer, TransitionCreator.admin));
        assertEquals(TransitionErrorCodes.ERROR_DEVICE_OS_WRONG, service.determineSendMessageTransitionErrorCode(desktop));
        // An admin wipe needs no customer switch here.
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineWipeTransitionErrorCode(desktop, customer, TransitionCreator.admin));
        // Windows 10 and later locate without the device's consent
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineLocateDeviceTransitionErrorCode(desktop, customer, TransitionCreator.admin));
        // macOS 10.15 under full MDM is refused both wipe and locate, even with the admin locate
        // switch set above.
        Device mac = device(OsPlatform.macos, "10.15", ManagedState.managed, ManagementType.FULL_MDM);
        assertEquals(TransitionErrorCodes.ERROR_DEVICE_OS_WRONG, service.determineWipeTransitionErrorCode(mac, customer, TransitionCreator.admin));
        assertEquals(TransitionErrorCodes.ERROR_DEVICE_OS_WRONG, service.determineLocateDeviceTransitionErrorCode(mac, customer, TransitionCreator.admin));
    }

    @Test
    public void aDeviceNotManagedIsRefusedButDeletedBySsp() {
        // every command needs a managed device; the SSP deletes only devices no longer managed
        Device device = device(OsPlatform.android, "9", ManagedState.notManaged, ManagementType.FULL_MDM);
        assertEquals(TransitionErrorCodes.ERROR_DEVICE_NOT_MANAGED, service.determineLockTransitionErrorCode(device, customer, TransitionCreator.admin));
        assertEquals(TransitionErrorCodes.ERROR_DEVICE_NOT_MANAGED, service.determineWipeTransitionErrorCode(device, customer, TransitionCreator.admin));
        // Although work profile wipe does not fit FULL_MDM, an unmanaged device gets NOT_MANAGED,
        // so the managed check comes before the mode check.
        assertEquals(TransitionErrorCodes.ERROR_DEVICE_NOT_MANAGED, service.determineWipeAfwTransitionErrorCode(device, customer, TransitionCreator.admin));
        assertEquals(TransitionErrorCodes.ERROR_DEVICE_NOT_MANAGED, service.determineDecommissionDeviceTransitionErrorCode(device, TransitionCreator.admin));
        // Delete is the one action here that an unmanaged device allows when the SSP asks.
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineDeleteDeviceTransitionErrorCode(device, TransitionCreator.ssp));
        device.setManagedState(ManagedState.managed);
        // Once managed, the same SSP delete is refused as in use, while an admin may still delete
        // it.
        assertEquals(TransitionErrorCodes.ERROR_IN_USE, service.determineDeleteDeviceTransitionErrorCode(device, TransitionCreator.ssp));
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineDeleteDeviceTransitionErrorCode(device, TransitionCreator.admin));
    }

    @Test
    public void theEnrolmentModeLimitsTheActions() {
        // SMSec-only takes a message but no lock or decommission; container-only decommissions; work profile rules
        Device smsec = device(OsPlatform.android, "9", ManagedState.managed, ManagementType.SMSEC_ONLY);
        // An SMSec-only device still accepts a message.
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineSendMessageTransitionErrorCode(smsec));
        assertEquals(TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE, service.determineLockTransitionErrorCode(smsec, customer, TransitionCreator.admin));
        assertEquals(TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE, service.determineDecommissionDeviceTransitionErrorCode(smsec, TransitionCreator.admin));
        Device container = device(OsPlatform.ios, "12.0", ManagedState.managed, ManagementType.DALVAVIO_CONTAINER_ONLY);
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineDecommissionDeviceTransitionErrorCode(container, TransitionCreator.admin));
        Device unknown = device(OsPlatform.android, "9", ManagedState.managed, ManagementType.UNKNOWN);
        // An UNKNOWN management type makes decommission report the related app as unenrolled
        // rather than a mode error.
        assertEquals(TransitionErrorCodes.ERROR_RELATED_APP_UNENROLLED, service.determineDecommissionDeviceTransitionErrorCode(unknown, TransitionCreator.admin));
        Device afw = device(OsPlatform.android, "9", ManagedState.managed, ManagementType.AFW_PROFILE_OWNED);
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineDecommissionDeviceTransitionErrorCode(afw, TransitionCreator.admin));
        // The same work profile device is decommissioned by an admin but not by the SSP.
        assertEquals(TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE, service.determineDecommissionDeviceTransitionErrorCode(afw, TransitionCreator.ssp));
        // An admin wipes the work profile with no customer switch set.
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineWipeAfwTransitionErrorCode(afw, customer, TransitionCreator.admin));
        Device full = device(OsPlatform.android, "9", ManagedState.managed, ManagementType.FULL_MDM);
        // Work profile wipe on a full MDM device is refused for its enrollment mode.
        assertEquals(TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE, service.determineWipeAfwTransitionErrorCode(full, customer, TransitionCreator.admin));
    }

    @Test
    public void theSspActsOnlyWhereTheCustomerSwitchesAllowIt() {
        // lock, wipe and work profile wipe need the customer's SSP switches; with them the SSP still wipes no work profile device
        Device afw = device(OsPlatform.android, "9", ManagedState.managed, ManagementType.AFW_PROFILE_OWNED);
        // Without switches the SSP gets PERMISSION_DENIED, not the mode error it gets for wipe
        // once permitted below, so permission is checked first.
        assertEquals(TransitionErrorCodes.ERROR_PERMISSION_DENIED, service.determineLockTransitionErrorCode(afw, customer, TransitionCreator.ssp));
        assertEquals(TransitionErrorCodes.ERROR_PERMISSION_DENIED, service.determineWipeTransitionErrorCode(afw, customer, TransitionCreator.ssp));
        assertEquals(TransitionErrorCodes.ERROR_PERMISSION_DENIED, service.determineWipeAfwTransitionErrorCode(afw, customer, TransitionCreator.ssp));
        allow(CustomerPropertyKeys.SSP_LOCK_DEVICE);
        allow(CustomerPropertyKeys.SSP_WIPE_DEVICE);
        allow(CustomerPropertyKeys.SSP_WIPE_AFW_DEVICE);
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineLockTransitionErrorCode(afw, customer, TransitionCreator.ssp));
        assertEquals(TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE, service.determineWipeTransitionErrorCode(afw, customer, TransitionCreator.ssp));
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineWipeAfwTransitionErrorCode(afw, customer, TransitionCreator.ssp));
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineWipeTransitionErrorCode(afw, customer, TransitionCreator.admin));
    }

    @Test
    public void locatingNeedsTheCreatorsSwitchAndTheDevicesConsent() {
        // admin needs the admin locate switch, the SSP both SSP switches, and a device before Windows 10 its consent
        Device device = device(OsPlatform.android, "9", ManagedState.managed, ManagementType.FULL_MDM);
        // With no switches even an admin cannot locate.
        assertEquals(TransitionErrorCodes.ERROR_LOCALIZATION_PERMISSION_DENIED, service.determineLocateDeviceTransitionErrorCode(device, customer, TransitionCreator.admin));
        allow(CustomerPropertyKeys.GENERAL_ALLOW_ADMIN_LOCATE);
        allow(CustomerPropertyKeys.GENERAL_ALLOW_SSP_LOCATE);
        // Both locate switches are on, but the device has not given its consent, so the request is
        // still refused.
        assertEquals(TransitionErrorCodes.ERROR_LOCALIZATION_PERMISSION_DENIED, service.determineLocateDeviceTransitionErrorCode(device, customer, TransitionCreator.admin));
        device.setProperty(DevicePropertyKeys.KEY_LOCATE_ALLOWED, "1", DevicePropertyType.device);
        // The device property set to "1" counts as consent.
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineLocateDeviceTransitionErrorCode(device, customer, TransitionCreator.admin));
        // The admin switch and device consent are not enough for the SSP, which also needs its own
        // switch.
        assertEquals(TransitionErrorCodes.ERROR_LOCALIZATION_PERMISSION_DENIED, service.determineLocateDeviceTransitionErrorCode(device, customer, TransitionCreator.ssp));
        allow(CustomerPropertyKeys.SSP_LOCATE_DEVICE);
        assertEquals(TransitionErrorCodes.NO_ERROR, service.determineLocateDeviceTransitionErrorCode(device, customer, TransitionCreator.ssp));
    }

    /**
     * Turns a customer switch on by storing "1" as an internal property of the shared customer.
     */
    private void allow(String key) {
        customer.setProperty(key, "1", CustomerPropertyType.internal);
    }

    /**
     * Builds an unnamed device with only an OS, managed state and management type; version strings
     * such as "10.0" or "9" feed the version rules.
     */
    private static Device device(OsPlatform platform, String version, ManagedState state, ManagementType type) {
        Os os = new Os();
        os.setPlatform(platform);
        os.setVersion(version);
        Device device = new Device();
        device.setOs(os);
        device.setManagedState(state);
        device.setManagementType(type);
        return device;
    }
}
