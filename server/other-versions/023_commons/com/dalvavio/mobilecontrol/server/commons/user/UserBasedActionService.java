/*
 * Decides which self-service actions and platforms a customer's users may use by reading boolean
 * customer properties and the SSP provisioning configuration, and filters transitions and password
 * policies for a device. createActionListOfDevice is the main path: it reloads the customer,
 * returns an empty list when isActionAvailable finds no flag set, adds decommission, delete and
 * reconfigure, and for managed devices whose admin bundle did not fail hands the list to
 * addActionsManagedBundleSuccess. The bean is stateless and runs without a container transaction;
 * its only state is the three injected collaborators.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.customer.sspconfig.SSPProvisioningConfig;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class UserBasedActionService {

    // Read by isNetworkAccessConfigured for the SMCaaS and NAC MTA flags and by
    // getPasswordPoliciesOfDevice to derive the customer key.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private SystemProperties systemProperties;

    // Used only by createActionListOfDevice to reload the device's customer with its properties.
    @Inject
    private CustomerDAO customerDao;

    public UserBasedActionService() {
    }

    // True only when both corporate and personal task bundle IDs are set and neither is -1, the
    // SSP config flag is on, and the customer property parses as true; e.g. corporate 5 and
    // personal -1 gives false whatever the flags. The null checks come first because comparing a
    // boxed ID with -1L unboxes it and would throw on null. The three methods below repeat this
    // with their own IDs and property.
    public boolean isAndroidEnabled(final SSPProvisioningConfig currentSspConfig, final Customer customer) {
        return currentSspConfig.getAndroidTaskBundleIdCorporate() != null &&
                currentSspConfig.getAndroidTaskBundleIdCorporate() != -1L &&
                currentSspConfig.getAndroidTaskBundleIdPersonal() != null &&
                currentSspConfig.getAndroidTaskBundleIdPersonal() != -1L &&
                currentSspConfig.isAndroidEnabled() &&
                BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
    }

    public boolean isIosEnabled(final SSPProvisioningConfig currentSspConfig, final Customer customer) {
        return currentSspConfig.getIosTaskBundleIdCorporate() != null &&
                currentSspConfig.getIosTaskBundleIdCorporate() != -1L &&
                currentSspConfig.getIosTaskBundleIdPersonal() != null &&
                currentSspConfig.getIosTaskBundleIdPersonal() != -1L &&
                currentSspConfig.isIosEnabled() &&
                BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
    }

    public boolean isWindowsphoneEnabled(final SSPProvisioningConfig currentSspConfig, final Customer customer) {
        return currentSspConfig.getWinPhoneProfileIdCorporate() != null &&
                currentSspConfig.getWinPhoneProfileIdCorporate() != -1L &&
                currentSspConfig.getWinPhoneProfileIdPersonal() != null &&
                currentSspConfig.getWinPhoneProfileIdPersonal() != -1L &&
                currentSspConfig.isWinPhoneEnabled() &&
                BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
    }

    // Uses the desktop profile IDs, which createActionListOfDevice also checks for any OS that is
    // not Android, iOS or Windows phone.
    public boolean isWindowsdesktopEnabled(final SSPProvisioningConfig currentSspConfig, final Customer customer) {
        return currentSspConfig.getWinDesktopProfileIdCorporate() != null &&
                currentSspConfig.getWinDesktopProfileIdCorporate() != -1L &&
                currentSspConfig.getWinDesktopProfileIdPersonal() != null &&
                currentSspConfig.getWinDesktopProfileIdPersonal() != -1L &&
                currentSspConfig.isWinDesktopEnabled() &&
                BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
    }

    // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so a
    // missing or malformed property is logged at debug level and Integer.MAX_VALUE is returned;
    // e.g. "3" gives 3, "abc" gives Integer.MAX_VALUE. Zero or negative values are returned as
    // parsed.
    public int getMaxAllowedDevices(final Logger LOGGER, final Customer customer) {
        // Boxed so null can mark a failed parse.
        Integer rtn = null;

        try {
            rtn = Integer.parseInt(customer.getPropertyValue("ssp.maxalloweddevices"));
        } catch (final NumberFormatException e) {
            LOGGER.debug(e);
        }

        if (rtn == null) {
            return Integer.MAX_VALUE;
        }
        return rtn;
    }

    // Each check from here to isReconfigureSMCAppConfigured reads one customer property through
    // BooleanParser.isValueTrue; locate alone needs two.
    public boolean isSyncDeviceConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.syncdevice"));
    }

    public boolean isLockDeviceConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.lockdevice"));
    }

    public boolean isUnlockDeviceConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.unLockdevice"));
    }

    public boolean isWipeDeviceConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.wipedevice"));
    }

    // Both the general locate switch and the SSP locate switch must be true.
    public boolean isLocateDeviceConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("general.locate"))
                && BooleanParser.isValueTrue(customer.getPropertyValue("ssp.locatedevice"));
    }

    public boolean isReconfigureDeviceConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.reconfiguredevice"));
    }

    public boolean isShowViolationsConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.showviolations"));
    }

    public boolean isDeleteDeviceConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.deletedevice"));
    }

    public boolean isDecommissionDeviceConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.decommissiondevice"));
    }

    public boolean isResetAppProtectionPwdConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.resetAppProtectionPwd"));
    }

    public boolean isResetSmePwdConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.resetSMEPwd"));
    }

    public boolean isReconfigureSMCAppConfigured(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.reconfigureSmcApp"));
    }

    // True when at least one SSP action flag is set. The |= form evaluates every check instead of
    // stopping at the first true one; a false result makes createActionListOfDevice return an
    // empty list before looking at the device.
    public boolean isActionAvailable(final Customer customer) {
        boolean rtn = false;
        rtn |= isSyncDeviceConfigured(customer);
        rtn |= isLockDeviceConfigured(customer);
        rtn |= isLockDeviceConfigured(customer);
        rtn |= isUnlockDeviceConfigured(customer);
        rtn |= isWipeDeviceConfigured(customer);
        rtn |= isLocateDeviceConfigured(customer);
        rtn |= isReconfigureDeviceConfigured(customer);
        rtn |= isShowViolationsConfigured(customer);
        rtn |= isDeleteDeviceConfigured(customer);
        rtn |= isDecommissionDeviceConfigured(customer);
        rtn |= isResetAppProtectionPwdConfigured(customer);
        rtn |= isResetSmePwdConfigured(customer);
        rtn |= isReconfigureSMCAppConfigured(customer);

        return rtn;
    }

    // Outside SMCaaS core and central backend setups, a configured NAC MTA alone gives true
    // whatever the customer says. Otherwise nac.type decides: missing gives false, exactly "none"
    // gives false, any other value gives true.
    public boolean isNetworkAccessConfigured(final Customer customer) {
        if (!(mdmSystemConfiguration.getCoreSMCaaS() || systemProperties.isCentralBackend()) && mdmSystemConfiguration
                .getNacMtaConfigured()) {
            return true;
        }
        // Checked first so the equals call below never runs on null.
        if (customer.getPropertyValue("nac.type") == null) {
            return false;
        }
        return !customer.getPropertyValue("nac.type").equals("none");
    }

    /**
     * True for Android and iOS devices and for Windows phones other than version 8.0.
     */
    static boolean isWinPhone81OrHigherOrOtherPlatform(final Device device) {
        // && binds tighter than ||, so the version prefix is tested only for Windows phones:
        // Android or iOS gives true, a Windows phone at "8.1" gives true, one at "8.0.x" gives
        // false, and any other OS, Windows desktop included, gives false.
        return device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform() || device.getOs().isWinPhonePlatform() && !device.getOs()
                .getVersion().startsWith("8.0");
    }

    // Appends to the caller's list, in a fixed order that becomes the display order, the actions
    // offered only to managed devices whose admin bundle succeeded.
    void addActionsManagedBundleSuccess(final List<DeviceAction> tempDeviceActions, final Device lazyDevice,
                                        final Customer customer) {
        // The desktop test splits the two locate checks, so at most one action_locate is added:
        // non-desktop devices need their locateAllowed property true, desktops need DeviceUtils to
        // report a Windows major version over 10.
        if (isLocateDeviceConfigured(customer) && BooleanParser.isValueTrue(lazyDevice.getPropertyValue("locateAllowed"))
                && !lazyDevice.getOs().isWinDesktopPlatform()) {
            tempDeviceActions.add(new DeviceAction("action_locate"));
        }

        if (lazyDevice.getOs().isWinDesktopPlatform() && isLocateDeviceConfigured(customer) && DeviceUtils.isWindowsMajorVersionOver10(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_locate"));
        }

        // Lock and unlock share this platform filter, so Windows phones on 8.0 and all desktops
        // never get them.
        if (isLockDeviceConfigured(customer) && isWinPhone81OrHigherOrOtherPlatform(lazyDevice) && !lazyDevice.getOs().isWinDesktopPlatform()) {
            tempDeviceActions.add(new DeviceAction("action_lock"));
        }

        // SMC app reconfigure goes to every platform except Android and Windows desktop, while app
        // protection reset below is Android only.
        if (isReconfigureSMCAppConfigured(customer) && !lazyDevice.getOs().isAndroidPlatform() && !lazyDevice.getOs().isWinDesktopPlatform()) {
            tempDeviceActions.add(new DeviceAction("action_reconfigure_smc_app"));
        }

        if (isResetAppProtectionPwdConfigured(customer) && lazyDevice.getOs().isAndroidPlatform() && !lazyDevice.getOs().isWinDesktopPlatform()) {
            tempDeviceActions.add(new DeviceAction("action_reset_app_protection"));
        }

        // Built with &= so all three must hold: the customer flag, Android or iOS, and at least
        // one of the ssw_app or sse_app enrolled properties true.
        boolean checkAction = isResetSmePwdConfigured(customer);
        checkAction &= lazyDevice.getOs().isAndroidPlatform() || lazyDevice.getOs().isIosPlatform();
        checkAction &= BooleanParser.isValueTrue(lazyDevice.getPropertyValue("ssw_app.enrolled"))
                || BooleanParser.isValueTrue(lazyDevice.getPropertyValue("sse_app.enrolled"));

        if (checkAction) {
            tempDeviceActions.add(new DeviceAction("action_reset_sme"));
        }

        if (isSyncDeviceConfigured(customer)) {
            tempDeviceActions.add(new DeviceAction("action_sync"));
        }
        if (isUnlockDeviceConfigured(customer) && isWinPhone81OrHigherOrOtherPlatform(lazyDevice) && !lazyDevice.getOs().isWinDesktopPlatform()) {
            tempDeviceActions.add(new DeviceAction("action_unlock"));
        }
        // When wipe is configured exactly one variant is added, chosen by
        // DeviceUtils.isAfwEnrolled.
        if (isWipeDeviceConfigured(customer) && !DeviceUtils.isAfwEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_wipe"));
        }
        if (isWipeDeviceConfigured(customer) && DeviceUtils.isAfwEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_wipe_afw"));
        }

    }

    // The customer is reloaded through CustomerDAO with Customer_.customerProperties passed in, so
    // the property checks below can read its properties; lazyDevice must reach its group and
    // customer.
    public List<DeviceAction> createActionListOfDevice(final Logger LOGGER, final Device lazyDevice,
                                                       final SSPProvisioningConfig currentSspConfig, final boolean deviceAdminBundleFailed) {
        LOGGER.debug("createActionListOfDevice()");
        final Customer customer = customerDao.getById(lazyDevice.getDeviceGroup().getCustomer().getCustomerId(), Customer_.customerProperties);

        final List<DeviceAction> tempDeviceActions = new ArrayList<DeviceAction>();
        if (!isActionAvailable(customer)) {
            return tempDeviceActions;
        }
        // Decommission needs a managed device and delete an unmanaged one, so a device never gets
        // both.
        if (isDecommissionDeviceConfigured(customer) && lazyDevice.getManagedState().equals(ManagedState.managed) &&
                !DeviceUtils.isAfwEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_decommission"));
        }
        if (isDeleteDeviceConfigured(customer) && !lazyDevice.getManagedState().equals(ManagedState.managed)) {
            tempDeviceActions.add(new DeviceAction("action_delete"));
        }
        // Requires only that both IDs for the device's platform are set and not -1; unlike
        // isAndroidEnabled and its siblings it ignores the SSP platform flag and the customer
        // platform property.
        boolean reconfigurePossible = false;

        if (lazyDevice.getOs().isAndroidPlatform()) {
            reconfigurePossible = currentSspConfig.getAndroidTaskBundleIdCorporate() != null && currentSspConfig.getAndroidTaskBundleIdCorporate()
                    != -1L && currentSspConfig.getAndroidTaskBundleIdPersonal() != null && currentSspConfig.getAndroidTaskBundleIdPersonal() != -1L;
        } else if (lazyDevice.getOs().isIosPlatform()) {
            reconfigurePossible = currentSspConfig.getIosTaskBundleIdCorporate() != null && currentSspConfig.getIosTaskBundleIdCorporate() != -1L
                    && currentSspConfig.getIosTaskBundleIdPersonal() != null && currentSspConfig.getIosTaskBundleIdPersonal() != -1L;
        } else if (lazyDevice.getOs().isWinPhonePlatform()) {
            reconfigurePossible = currentSspConfig.getWinPhoneProfileIdCorporate() != null && currentSspConfig.getWinPhoneProfileIdCorporate() != -1L
                    && currentSspConfig.getWinPhoneProfileIdPersonal() != null && currentSspConfig.getWinPhoneProfileIdPersonal() != -1L;
        } else {
            reconfigurePossible = currentSspConfig.getWinDesktopProfileIdCorporate() != null && currentSspConfig.getWinDesktopProfileIdCorporate() != -1L
                    && currentSspConfig.getWinDesktopProfileIdPersonal() != null && currentSspConfig.getWinDesktopProfileIdPersonal() != -1L;
        }

        if (isReconfigureDeviceConfigured(customer) && reconfigurePossible) {
            tempDeviceActions.add(new DeviceAction("action_reconfigure"));
        }
        // An unmanaged device or a failed admin bundle stops here, leaving at most decommission,
        // delete and reconfigure.
        if (lazyDevice.getManagedState().equals(ManagedState.managed) && !deviceAdminBundleFailed) {
            addActionsManagedBundleSuccess(tempDeviceActions, lazyDevice, customer);
        }
        return tempDeviceActions;
    }


    // E.g. an admin transition with status 100 is hidden, an SSP task bundle transition with
    // status 50 is shown, and a system transition tied to a task bundle task but not itself of
    // type taskbundle is hidden at any status.
    public boolean isTransitionUserRelevant(final Transition transition) {

        // hides admin/system transitions linked to a task bundle task, finished admin/system transitions
        // and finished task bundle transitions
        boolean remove = false;
        remove |= isTransitionOfAdminOrSystem(transition) && isTransitionTaskBundleTask(transition) && !isTransitionTaskBundle(transition);
        remove |= isTransitionOfAdminOrSystem(transition) && isTransitionFinished(transition);
        remove |= isTransitionTaskBundle(transition) && isTransitionFinished(transition);
        return !remove;
    }

    // Calling equals on the enum constant makes a null creator give false instead of throwing; the
    // two checks below do the same.
    boolean isTransitionOfSsp(final Transition t) {
        return TransitionCreator.ssp.equals(t.getTransitionCreator());
    }

    boolean isTransitionOfAdminOrSystem(final Transition t) {
        return TransitionCreator.admin.equals(t.getTransitionCreator()) || TransitionCreator.system.equals(t.getTransitionCreator());
    }

    boolean isTransitionTaskBundle(final Transition t) {
        return TransitionType.taskbundle.equals(t.getTransitionType());
    }

    boolean isTransitionTaskBundleTask(final Transition t) {
        return t.getAssociatedTaskBundleTask() != null;
    }

    // Only status 100 or -3 counts as finished; any other value, such as 50, does not. A null
    // status throws here because equals is called on it.
    boolean isTransitionFinished(final Transition t) {
        return t.getStatus().equals(100) || t.getStatus().equals(-3);
    }


    // A device with no SSP state counts as OK; only SELFPROVISIONING_FAILED gives false.
    public boolean isSspStateOk(final Device device) {
        return device.getSspState() == null || !SSPState.SELFPROVISIONING_FAILED.equals(device.getSspState());
    }

    // Replaces the injected configuration read by isNetworkAccessConfigured and
    // getPasswordPoliciesOfDevice.
    public void setMdmSystemConfiguration(final MdmSystemConfiguration mdmSystemConfiguration) {
        this.mdmSystemConfiguration = mdmSystemConfiguration;
    }

    public void setSystemProperties(final SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    // Collects password policy sections from each installed profile, in profile order then section
    // order. Each payload is decrypted with a key derived from customerId and parsed as SMCProfile
    // XML; any failure is rethrown and no partial list is returned. A device with no installed
    // profiles gives an empty list.
    public List<ProfileSection> getPasswordPoliciesOfDevice(final Device device, final Long customerId) throws Exception {
        final List<ProfileSection> passwordPolicySections = new ArrayList<ProfileSection>();

        // Declared outside the try so the finally block can reach it; it stays null if key
        // generation throws.
        byte[] aesKey = null;
        try {
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
            for (final InstalledProfile profile : device.getInstalledProfiles()) {

                final Serializer serializer = new Persister();
                final SMCProfile tmpAndroidProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(AES
                        .decodeAndDecrypt(profile.getPayload(), aesKey)));

                for (final ProfileSection section : tmpAndroidProfile.getProfileSections()) {
                    // Constant-first equals skips a section with a null type instead of throwing.
                    if ("passwordPolicy".equals(section.getType())) {
                        passwordPolicySections.add(section);
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Zeroes the key bytes on success and failure alike so they do not stay in memory
            // after the call.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
            }
        }
        return passwordPolicySections;
    }

}
