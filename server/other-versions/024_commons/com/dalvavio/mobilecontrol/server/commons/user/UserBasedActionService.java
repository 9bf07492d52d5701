/*
 * Decides which self-service actions and platforms a customer's users may see by reading customer
 * properties, the SSP provisioning config and device state. Each per-action is...Configured check
 * turns one customer property into a boolean through BooleanParser. isActionAvailable ORs these
 * checks so that createActionListOfDevice can stop early when none of them is switched on.
 * createActionListOfDevice then loads the customer with its properties, adds actions that depend
 * on device state, hands managed devices to addActionsManagedBundleSuccess, and appends resume
 * actions found among active transitions. Separate helpers filter which transitions users see, and
 * decrypt installed profiles with a per-customer AES key to pull out password policy sections.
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
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Methods run with TransactionAttributeType.NOT_SUPPORTED, so a caller's transaction is suspended
 * for the length of each call. Every call also passes through DebugMethodCallInterceptor.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class UserBasedActionService {

    // Supplies the customer-specific AES key and the system-wide flags read by
    // isNetworkAccessConfigured.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;
    // Supplies the central-backend flag checked by isNetworkAccessConfigured.
    @Inject
    private SystemProperties systemProperties;
    // Used to load the customer together with its properties in createActionListOfDevice.
    @Inject
    private CustomerDAO customerDao;
    // Queried once per resume-action check in createActionListOfDevice.
    @Inject
    private TransitionDAO transitionDao;

    // A platform counts as enabled only when its corporate and personal ids are both positive and
    // both the SSP config flag and the customer's platform property are true. For example,
    // corporate id 12 with personal id null gives false whatever the flags say. The iOS and
    // Windows methods below apply the same rule to their own ids and property.
    public boolean isAndroidEnabled(SSPProvisioningConfig currentSspConfig, Customer customer) {
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getAndroidTaskBundleIdCorporate(), currentSspConfig.getAndroidTaskBundleIdPersonal())
                && isPlatformForCustomerEnabled(currentSspConfig.isAndroidEnabled(), customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
    }

    public boolean isIosEnabled(SSPProvisioningConfig currentSspConfig, Customer customer) {
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getIosTaskBundleIdCorporate(), currentSspConfig.getIosTaskBundleIdPersonal())
                && isPlatformForCustomerEnabled(currentSspConfig.isIosEnabled(), customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
    }

    // Windows platforms pass profile ids rather than task bundle ids, but these go through the
    // same non-null, positive check.
    public boolean isWindowsphoneEnabled(SSPProvisioningConfig currentSspConfig, Customer customer) {
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getWinPhoneProfileIdCorporate(), currentSspConfig.getWinPhoneProfileIdPersonal())
                && isPlatformForCustomerEnabled(currentSspConfig.isWinPhoneEnabled(), customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
    }

    public boolean isWindowsdesktopEnabled(SSPProvisioningConfig currentSspConfig, Customer customer) {
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getWinDesktopProfileIdCorporate(), currentSspConfig.getWinDesktopProfileIdPersonal())
                && isPlatformForCustomerEnabled(currentSspConfig.isWinDesktopEnabled(), customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
    }

    // Null, 0 and negative ids count as unset; 1 and above are valid.
    protected boolean isTaskBundleIdValid(Long taskBundleId) {
        return taskBundleId != null && taskBundleId > 0L;
    }

    protected boolean areTaskBundleIdCorporateAndPersonalValid(Long corporateId, Long personalId) {
        return isTaskBundleIdValid(corporateId) && isTaskBundleIdValid(personalId);
    }

    // The SSP-level flag and the customer-level property must both be true; neither one alone
    // enables the platform.
    protected boolean isPlatformForCustomerEnabled(boolean isPlatformEnabled, String enabledPlatform) {
        return isPlatformEnabled && BooleanParser.isValueTrue(enabledPlatform);
    }

    // Returns Integer.MAX_VALUE, which means no practical limit, when the property is missing or
    // not an integer. Integer.parseInt throws NumberFormatException for null or for text such as
    // "ten", and that exception is only logged at debug level on the caller's logger. A value such
    // as "3" returns 3, and "0" or negative values are returned unchanged.
    public int getMaxAllowedDevices(Logger LOGGER, Customer customer) {
        Integer rtn = null;
        try {
            rtn = Integer.parseInt(customer.getPropertyValue("ssp.maxalloweddevices"));
        } catch (NumberFormatException e) {
            LOGGER.debug(e);
        }
        // rtn is still null here only when parsing failed.
        if (rtn == null) return Integer.MAX_VALUE;
        return rtn;
    }

    public boolean isSyncDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.syncdevice"));
    }

    public boolean isLockDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.lockdevice"));
    }

    public boolean isUnlockDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.unLockdevice"));
    }

    public boolean isWipeDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.wipedevice"));
    }

    public boolean isWipeAfwDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.wipeAfwdevice"));
    }

    // Locate needs both the general locate switch and the SSP locate switch; if either is false,
    // the action is hidden.
    public boolean isLocateDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("general.locate")) && BooleanParser.isValueTrue(customer.getPropertyValue("ssp.locatedevice"));
    }

    public boolean isReconfigureDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.reconfiguredevice"));
    }

    public boolean isShowViolationsConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.showviolations"));
    }

    public boolean isDeleteDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.deletedevice"));
    }

    public boolean isDecommissionDeviceConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.decommissiondevice"));
    }

    public boolean isResetAppProtectionPwdConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.resetAppProtectionPwd"));
    }

    public boolean isResetSmePwdConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.resetSMEPwd"));
    }

    public boolean isReconfigureSMCAppConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.reconfigureSmcApp"));
    }

    // ORs every per-action switch so that createActionListOfDevice can return an empty list
    // without looking at device state. Locate contributes only when both of its properties are
    // true.
    public boolean isActionAvailable(Customer customer) {
        boolean rtn = false;

        rtn |= isSyncDeviceConfigured(customer);
        rtn |= isLockDeviceConfigured(customer);
        rtn |= isWipeAfwDeviceConfigured(customer);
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
        rtn |= isWipeAfwDeviceConfigured(customer);

        return rtn;
    }

    // System-wide configuration is checked first: on a deployment that is neither core SMCaaS nor
    // a central backend but has NAC MTA configured, every customer counts as configured. Otherwise
    // the customer's nac.type decides: null gives false, "none" gives false, and any other value
    // gives true.
    public boolean isNetworkAccessConfigured(Customer customer) {
        if (!mdmSystemConfiguration.getCoreSMCaaS() && !systemProperties.isCentralBackend() && mdmSystemConfiguration.getNacMtaConfigured()) {
            return true;
        }
        if (customer.getPropertyValue("nac.type") == null) return false;
        return !customer.getPropertyValue("nac.type").equals("none");
    }

    // False for Windows desktop and for Windows phone versions starting with "8.0"; true for every
    // other device. For example, Windows phone "8.1" gives true, "8.0.10521" gives false, and any
    // Android device gives true. Used to gate lock and unlock.
    protected static boolean isWinPhone81OrHigherOrOtherPlatform(Device device) {
        return !device.getOs().isWinDesktopPlatform() && (!device.getOs().isWinPhonePlatform() || !device.getOs().getVersion().startsWith("8.0"));
    }

    // Returns true for every non-Android device and for Android below 7. For Android, the version
    // with spaces removed is compared to "7" using Maven version ordering, so "6.0.1" and "6 .0"
    // give true while "7" and "7.1" give false. The version string is parsed before the platform
    // test, so it is read for every device.
    protected static boolean isAndroidVersionLowerThan7(Device device) {
        DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
        DefaultArtifactVersion maxVersion = new DefaultArtifactVersion("7");
        return !device.getOs().isAndroidPlatform() || actualVersion.compareTo(maxVersion) < 0;
    }

    // Adds the actions that need a managed device whose device admin bundle succeeded. Each block
    // checks the customer switch first, then the platform and enrollment type. Container-only
    // enrolled devices are excluded from every action here except reset_sme, sync and wipe_afw,
    // which rely on their own checks.
    void addActionsManagedBundleSuccess(List<DeviceAction> tempDeviceActions, Device lazyDevice, Customer customer) {
        // Non-Windows devices also need the device-level locateAllowed property to be true, and
        // SmSec-only enrolled devices are excluded.
        if (isLocateDeviceConfigured(customer) &&
                BooleanParser.isValueTrue(lazyDevice.getPropertyValue("locateAllowed")) &&
                !isWindowsPlatform(lazyDevice.getOs()) &&
                !DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice) &&
                !DeviceUtils.isSmSecOnlyEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_locate"));
        }
        // Windows devices use DeviceUtils.isWindowsMajorVersionOver10 instead of locateAllowed,
        // and this block does not check SmSec-only enrollment.
        if (isLocateDeviceConfigured(customer) &&
                DeviceUtils.isWindowsMajorVersionOver10(lazyDevice) &&
                !DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_locate"));
        }
        if (isLockDeviceConfigured(customer) &&
                isWinPhone81OrHigherOrOtherPlatform(lazyDevice) &&
                !DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice) &&
                !DeviceUtils.isSmSecOnlyEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_lock"));
        }
        // SMC app reconfiguration is offered only for iOS and Windows phone.
        if (isReconfigureSMCAppConfigured(customer) &&
                (lazyDevice.getOs().isIosPlatform() || lazyDevice.getOs().isWinPhonePlatform()) &&
                !DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_reconfigure_smc_app"));
        }
        // App protection password reset is offered only on Android.
        if (isResetAppProtectionPwdConfigured(customer) &&
                lazyDevice.getOs().isAndroidPlatform() &&
                !DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice) &&
                !DeviceUtils.isSmSecOnlyEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_reset_app_protection"));
        }
        // resetSme needs the customer switch, an Android or iOS device, and an enrolled SSW or SSE
        // app.
        if (resetSme(customer, lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_reset_sme"));
        }
        if (isSyncDeviceConfigured(customer) &&
                DeviceUtils.isSyncAvailable(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_sync"));
        }
        // Unlock combines both version gates, so Windows desktop, Windows phone 8.0 and Android 7
        // or later are all excluded. For example, Android "6.0" passes and Android "8.1" does not.
        if (isUnlockDeviceConfigured(customer) &&
                isWinPhone81OrHigherOrOtherPlatform(lazyDevice) &&
                isAndroidVersionLowerThan7(lazyDevice) &&
                !DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice) &&
                !DeviceUtils.isSmSecOnlyEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_unlock"));
        }

        // Evaluated once and used by both wipe blocks, so at most one of action_wipe and
        // action_wipe_afw can apply; AFW-enrolled devices can only get the AFW wipe.
        boolean afwEnrolled = DeviceUtils.isAfwEnrolled(lazyDevice);
        if (isWipeDeviceConfigured(customer) &&
                !afwEnrolled &&
                !DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice) &&
                !DeviceUtils.isSmSecOnlyEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_wipe"));
        }
        boolean wipeAfwDeviceConfigured = isWipeAfwDeviceConfigured(customer);
        if (wipeAfwDeviceConfigured &&
                afwEnrolled) {
            tempDeviceActions.add(new DeviceAction("action_wipe_afw"));
        }
    }

    protected boolean isWindowsPlatform(Os os) {
        return os.getPlatform() == OsPlatform.windowsdesktop || os.getPlatform() == OsPlatform.windowsphone;
    }

    protected boolean resetSme(Customer customer, Device device) {
        return isResetSmePwdConfigured(customer) && isAndroidOrIosDevice(device) && hasSswOrSseEnrolled(device);
    }

    protected boolean isAndroidOrIosDevice(Device device) {
        return device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform();
    }

    protected boolean hasSswOrSseEnrolled(Device device) {
        return DeviceUtils.isSswAppEnrolled(device) || DeviceUtils.isSseAppEnrolled(device);
    }

    // Builds the action list for one device. Customer switches first decide whether any action is
    // possible; decommission, delete and reconfigure then depend on managed state and the SSP
    // config. Managed devices get further actions, and active transitions add resume actions.
    // deviceAdminBundleFailed suppresses only the managed-device actions.
    public List<DeviceAction> createActionListOfDevice(Logger LOGGER, Device lazyDevice,
                                                       SSPProvisioningConfig currentSspConfig, boolean deviceAdminBundleFailed) {
        LOGGER.debug("createActionListOfDevice()");

        // The customer is reloaded by id with customerProperties named, because every switch below
        // reads customer properties.
        Customer customer = customerDao.getById(lazyDevice.getDeviceGroup().getCustomer().getCustomerId(),
                Customer_.customerProperties);
        List<DeviceAction> tempDeviceActions = new ArrayList<>();

        // Returns an empty list when none of the customer switches is on.
        if (!isActionAvailable(customer)) {
            return tempDeviceActions;
        }

        // Decommission and delete split on managed state, so a device never gets both: managed
        // non-AFW devices can be decommissioned, and unmanaged devices can be deleted.
        if (isDecommissionDeviceConfigured(customer) &&
                lazyDevice.getManagedState().equals(ManagedState.managed) &&
                !DeviceUtils.isAfwEnrolled(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction(
                    "action_decommission"));
        }
        if (isDeleteDeviceConfigured(customer) &&
                !lazyDevice.getManagedState().equals(ManagedState.managed)) {
            tempDeviceActions.add(new DeviceAction(
                    "action_delete"));
        }

        // Picks the ids for the device's platform; any platform other than Android, iOS or Windows
        // phone falls into the Windows desktop branch.
        boolean reconfigurePossible = false;
        if (lazyDevice.getOs().isAndroidPlatform()) {
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getAndroidTaskBundleIdCorporate(), currentSspConfig.getAndroidTaskBundleIdPersonal());
        } else if (lazyDevice.getOs().isIosPlatform()) {
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getIosTaskBundleIdCorporate(), currentSspConfig.getIosTaskBundleIdPersonal());
        } else if (lazyDevice.getOs().isWinPhonePlatform()) {
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getWinPhoneProfileIdCorporate(), currentSspConfig.getWinPhoneProfileIdPersonal());
        } else {
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getWinDesktopProfileIdCorporate(), currentSspConfig.getWinDesktopProfileIdPersonal());
        }

        if (isReconfigureDeviceConfigured(customer) &&
                reconfigurePossible) {
            tempDeviceActions.add(new DeviceAction(
                    "action_reconfigure"));
        }

        // A managed device whose admin bundle failed can still get decommission, reconfigure and
        // resume actions, but none of those added by addActionsManagedBundleSuccess.
        if (lazyDevice.getManagedState().equals(ManagedState.managed) &&
                !deviceAdminBundleFailed) {
            addActionsManagedBundleSuccess(tempDeviceActions, lazyDevice, customer);
        }

        // Each resume check runs its own TransitionDAO query for the device's active transitions.
        if (hasDeviceSpecificActiveTransition(lazyDevice.getDeviceId(),
                customer.getCustomerId(), TransitionType.enroll)) {
            tempDeviceActions.add(new DeviceAction("action_resume_enrollment"));
        }

        if (hasDeviceSpecificActiveTransition(lazyDevice.getDeviceId(),
                customer.getCustomerId(), TransitionType.reconfigure_smc_app)) {
            tempDeviceActions.add(new DeviceAction("action_resume_smc_app_reconfiguration"));
        }

        return tempDeviceActions;
    }

    // True when any transition of this device and customer in an active state has the given type;
    // an empty list gives false.
    protected boolean hasDeviceSpecificActiveTransition(Long deviceId, Long customerId,
                                                        TransitionType transitionType) {
        List<Transition> transitions = transitionDao.list(deviceId, customerId, TransitionUtils.ACTIVE_TRANSITION_STATES);
        Optional<Transition> optional = transitions
                .stream()
                .filter(t -> t.getTransitionType()
                        .equals(transitionType))
                .findFirst();

        if (optional.isPresent()) {
            return true;
        }

        return false;
    }

    // A transition is hidden when admin or system created it and it is either finished or a task
    // inside a task bundle (but not the bundle itself). It is also hidden when it is a finished
    // task bundle, whoever created it. For example, a finished enroll transition created by SSP
    // stays relevant, but a finished taskbundle created by SSP does not.
    public boolean isTransitionUserRelevant(Transition transition) {
        boolean remove = false;

        remove |= isTransitionOfAdminOrSystem(transition) && isTransitionTaskBundleTask(transition) && !isTransitionTaskBundle(transition);
        remove |= isTransitionOfAdminOrSystem(transition) && isTransitionFinished(transition);
        remove |= isTransitionTaskBundle(transition) && isTransitionFinished(transition);

        return !remove;
    }

    boolean isTransitionOfSsp(Transition t) {
        return TransitionCreator.ssp.equals(t.getTransitionCreator());
    }

    boolean isTransitionOfAdminOrSystem(Transition t) {
        return TransitionCreator.admin.equals(t.getTransitionCreator()) || TransitionCreator.system.equals(t.getTransitionCreator());
    }

    boolean isTransitionTaskBundle(Transition t) {
        return TransitionType.taskbundle.equals(t.getTransitionType());
    }

    boolean isTransitionTaskBundleTask(Transition t) {
        // A non-null associated task bundle task marks the transition as one step inside a bundle.
        return t.getAssociatedTaskBundleTask() != null;
    }

    // Finished means the status is in TransitionUtils.FINAL_TRANSITON_STATES.
    boolean isTransitionFinished(Transition t) {
        return TransitionUtils.FINAL_TRANSITON_STATES.contains(t.getStatus());
    }

    // Only SELFPROVISIONING_FAILED counts as not ok; a device with no SSP state yet is ok.
    public boolean isSspStateOk(Device device) {
        return device.getSspState() == null || !SSPState.SELFPROVISIONING_FAILED.equals(device.getSspState());
    }

    // These setters let a caller supply the two configuration collaborators directly; the two DAOs
    // have no setters and rely on injection.
    public void setMdmSystemConfiguration(MdmSystemConfiguration mdmSystemConfiguration) {
        this.mdmSystemConfiguration = mdmSystemConfiguration;
    }

    public void setSystemProperties(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    /**
     * Returns the password policy sections of all profiles installed on the given device.
     */
    public List<ProfileSection> getPasswordPoliciesOfDevice(Device device, Long customerId) throws Exception {
        List<ProfileSection> passwordPolicySections = new ArrayList<>();

        // Declared outside the try block so that the finally block can wipe it.
        byte[] aesKey = null;

        try {
            // Payloads are decrypted with a key derived from customerId.
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);

            for (InstalledProfile profile : device.getInstalledProfiles()) {
                Serializer serializer = new Persister();
                // Each payload is decoded and decrypted, then read as SMCProfile XML by the Simple
                // framework. A failure in either step ends the whole call with an exception, and
                // no partial list is returned.
                SMCProfile tmpAndroidProfile = serializer.read(SMCProfile.class,
                        new ByteArrayInputStream(AES.decodeAndDecrypt(profile.getPayload(), aesKey)));
                for (ProfileSection section : tmpAndroidProfile.getProfileSections()) {
                    // Sections are matched by their type string; profiles without a passwordPolicy
                    // section add nothing.
                    if ("passwordPolicy".equals(section.getType())) {
                        passwordPolicySections.add(section);
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (aesKey != null) {
                // Zeroes the key bytes on both success and failure so the key does not stay in
                // this array after the call.
                Arrays.fill(aesKey, (byte) 0);
            }
        }
        return passwordPolicySections;
    }

}
