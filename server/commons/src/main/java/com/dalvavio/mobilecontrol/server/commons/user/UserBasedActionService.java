/*
 * Works out which self-service actions a user may run on a device. It weighs per-customer property
 * flags, the customer's SSP provisioning configuration, the device's platform, OS version and
 * enrollment kind, and the device's active transitions. createActionListOfDevice is the main path:
 * it reloads the customer with its properties, returns early when no action flag is set, adds
 * state-based actions, hands managed devices to addActionsManagedBundleSuccess, then checks active
 * transitions. Each flag getter reads one or two customer properties through BooleanParser, so its
 * result depends only on the customer passed in. Other helpers decide which transitions a user
 * should see and decrypt a device's installed profiles to collect password policy sections.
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
import java.io.InputStream;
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
 * Stateless EJB whose methods run with any caller transaction suspended (NOT_SUPPORTED), and every
 * call passes through DebugMethodCallInterceptor.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class UserBasedActionService {
    /**
     * Matches exactly six ASCII digits from start to end, so "123456" matches but "12345" and
     * "1234567" do not.
     */
    public static final String MAC_OS_CODE_REGEX = "^[0-9]{6}$";

	/**
	 * Read by isNetworkAccessConfigured and used to derive the per-customer AES key in
	 * getPasswordPoliciesOfDevice.
	 */
	@Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
    private SystemProperties systemProperties;

	/**
	 * Used to reload the device's customer with its properties in createActionListOfDevice.
	 */
	@Inject
    private CustomerDAO customerDao;

	/**
	 * Queried once per resume check in hasDeviceSpecificActiveTransition.
	 */
	@Inject
    private TransitionDAO transitionDao;

    /**
     * A platform counts as enabled only when both task bundle IDs are valid and both the SSP
     * config flag and the customer property are true; corporate 12 with personal 0 gives false
     * whatever the flags say.
     */
    public boolean isAndroidEnabled(SSPProvisioningConfig currentSspConfig, Customer customer){
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getAndroidTaskBundleIdCorporate(), currentSspConfig.getAndroidTaskBundleIdPersonal()) && isPlatformForCustomerEnabled(currentSspConfig.isAndroidEnabled(),customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
    }

    public boolean isIosEnabled(SSPProvisioningConfig currentSspConfig, Customer customer){
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getIosTaskBundleIdCorporate(), currentSspConfig.getIosTaskBundleIdPersonal()) && isPlatformForCustomerEnabled(currentSspConfig.isIosEnabled(),customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
    }

    public boolean isMacOsEnabled(SSPProvisioningConfig currentSspConfig, Customer customer){
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getMacOsTaskBundleIdCorporate(), currentSspConfig.getMacOsTaskBundleIdPersonal()) && isPlatformForCustomerEnabled(currentSspConfig.isMacOsEnabled(),customer.getPropertyValue("PLATFORM_MACOS_ENABLED"));
    }

    /**
     * Windows Phone passes its profile IDs where the other platforms pass task bundle IDs, but
     * they go through the same positive-number check.
     */
    public boolean isWindowsphoneEnabled(SSPProvisioningConfig currentSspConfig, Customer customer){
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getWinPhoneProfileIdCorporate(), currentSspConfig.getWinPhoneProfileIdPersonal()) && isPlatformForCustomerEnabled(currentSspConfig.isWinPhoneEnabled(),customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
    }

    public boolean isWindowsdesktopEnabled(SSPProvisioningConfig currentSspConfig, Customer customer){
        return areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getWinDesktopTaskBundleIdCorporate(), currentSspConfig.getWinDesktopTaskBundleIdPersonal()) && isPlatformForCustomerEnabled(currentSspConfig.isWinDesktopEnabled(),customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
    }

    /**
     * Null, zero and negative IDs all count as not set.
     */
    protected boolean isTaskBundleIdValid(Long taskBundleId){
        return taskBundleId != null && taskBundleId > 0L;
    }

    protected boolean areTaskBundleIdCorporateAndPersonalValid(Long corporateId, Long personalId){
        return isTaskBundleIdValid(corporateId) && isTaskBundleIdValid(personalId);
    }

    /**
     * The SSP-level switch and the customer-level property must both be on.
     */
    protected boolean isPlatformForCustomerEnabled(boolean isPlatformEnabled, String enabledPlatform){
        return isPlatformEnabled && BooleanParser.isValueTrue(enabledPlatform);
    }

    /**
     * Returns 0 while cloud.initialize is true, before the limit is read. A missing or non-numeric
     * ssp.maxalloweddevices makes parseInt throw NumberFormatException, which is logged at debug;
     * rtn then stays null and the result is Integer.MAX_VALUE. So "abc" gives Integer.MAX_VALUE
     * and "5" gives 5, while a negative number is returned unchanged.
     */
    public int getMaxAllowedDevices(Logger logger, Customer customer){
        Integer rtn=null;
        if (BooleanParser.isValueTrue(customer.getPropertyValue("cloud.initialize"))){
            return 0;
        }
        try{
            rtn = Integer.parseInt(customer.getPropertyValue("ssp.maxalloweddevices"));
        }catch (NumberFormatException e){
            logger.debug(e);
        }
        if (rtn == null){
            return Integer.MAX_VALUE;
        }
        return rtn;
    }
    
    public boolean isSyncDeviceConfigured(Customer customer){
    	return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.syncdevice"));
    }
    
    public boolean isLockDeviceConfigured(Customer customer){
    	return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.lockdevice"));
    }

    public boolean isUnlockDeviceConfigured(Customer customer){
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.unLockdevice"));
    }

    public boolean isWipeDeviceConfigured(Customer customer){
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.wipedevice"));
    }

    public boolean isWipeAfwDeviceConfigured(Customer customer){
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.wipeAfwdevice"));
    }

    /**
     * Locate needs both the general locate switch and the SSP locate switch.
     */
    public boolean isLocateDeviceConfigured(Customer customer){
    	return BooleanParser.isValueTrue(customer.getPropertyValue("general.locate")) &&
                BooleanParser.isValueTrue(customer.getPropertyValue("ssp.locatedevice"));
    }
    
    public boolean isReconfigureDeviceConfigured(Customer customer){
    	return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.reconfiguredevice"));
    }
    
    public boolean isShowViolationsConfigured(Customer customer){
    	return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.showviolations"));
    }
    
    public boolean isDeleteDeviceConfigured(Customer customer){
    	return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.deletedevice"));
    }
    
    public boolean isDecommissionDeviceConfigured(Customer customer){
    	return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.decommissiondevice"));
    }

    public boolean isResetAppProtectionPwdConfigured(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.resetAppProtectionPwd"));
    }

    public boolean isResetSmePwdConfigured(Customer customer){
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.resetSMEPwd"));
    }

    public boolean isReconfigureSMCAppConfigured(Customer customer){
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.reconfigureSmcApp"));
    }

    public boolean isDeviceScreamConfigured(Customer customer){
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.deviceScream"));
    }

    public boolean isLostModeConfigured(Customer customer){
        return BooleanParser.isValueTrue(customer.getPropertyValue("ssp.lostModeAllowed"));
    }

    /**
     * ORs together the per-action flags, so one true flag is enough. createActionListOfDevice uses
     * this to skip all device and transition work when nothing is enabled.
     */
    public boolean isActionAvailable(Customer customer) {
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
        rtn |= isWipeAfwDeviceConfigured(customer);
        rtn |= isDeviceScreamConfigured(customer);
        rtn |= isLostModeConfigured(customer);
    	
    	return rtn;
    }

    /**
     * The first branch ignores the customer: on a core that is not SMCaaS and not a central
     * backend, with a NAC MTA configured, every customer gets true. Otherwise nac.type must be
     * present and differ from "none".
     */
    public boolean isNetworkAccessConfigured(Customer customer) {
    	if (!mdmSystemConfiguration.getCoreSMCaaS() && !systemProperties.isCentralBackend() && mdmSystemConfiguration.getNacMtaConfigured()){
    		return true;
    	}else{
    		if(customer.getPropertyValue("nac.type")==null){
    			return false;
    		}
    		return !customer.getPropertyValue("nac.type").equals("none");
    	}
    }

    /**
     * False for every Windows desktop device and for Windows Phone versions starting with "8.0".
     * So Windows Phone "8.1" and any Android or iOS device give true, while "8.0.10211" gives
     * false.
     */
    protected static boolean isWinPhone81OrHigherOrOtherPlatform(Device device){
        if(!device.getOs().isWinDesktopPlatform()  && (!device.getOs().isWinPhonePlatform() || !device.getOs().getVersion().startsWith("8.0"))){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Spaces are stripped before comparing, so "6. 0.1" becomes "6.0.1", which is below "7",
     * giving true. "7.1" gives false. Any non-Android device gives true, which lets the unlock
     * check below pass other platforms.
     */
    protected static boolean isAndroidVersionLowerThan7(Device device) {
        DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
        DefaultArtifactVersion maxVersion = new DefaultArtifactVersion("7");
        return !device.getOs().isAndroidPlatform() || actualVersion.compareTo(maxVersion) < 0;
    }

    /**
     * Only appends to tempDeviceActions. createActionListOfDevice calls it only for managed
     * devices whose admin bundle did not fail.
     */
    void addActionsManagedBundleSuccess(List<DeviceAction> tempDeviceActions, Device lazyDevice, Customer customer){
        //locate
        if(isLocateDeviceConfigured(customer)
                && BooleanParser.isValueTrue(lazyDevice.getPropertyValue("locateAllowed"))
                && !(isWindowsPlatform(lazyDevice.getOs())
                || DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice)
                || DeviceUtils.isSmSecOnlyEnrolled(lazyDevice))
        ){
            // Regular locate path: the device property locateAllowed must be true, and Windows,
            // container-only and SmSec-only enrollments are excluded.
            tempDeviceActions.add(new DeviceAction("action_locate"));
        } else if(isLocateDeviceConfigured(customer) && DeviceUtils.isIosDeviceLostModeEnabled(lazyDevice)){
            // An iOS device in lost mode still gets locate when the first branch's device
            // conditions fail, as long as the customer flags allow locate.
            tempDeviceActions.add(new DeviceAction("action_locate"));
        }
        // Windows devices above major version 10 are handled by this separate check because the
        // first branch excludes all Windows platforms. Container-only enrollments are still
        // excluded.
        if(isLocateDeviceConfigured(customer) &&
                (DeviceUtils.isWindowsMajorVersionOver10(lazyDevice)) && !(DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice))){
            tempDeviceActions.add(new DeviceAction("action_locate"));
        }

        //Lock
        if(isLockDeviceConfigured(customer) && isWinPhone81OrHigherOrOtherPlatform(lazyDevice)
                && !(DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice)
                || DeviceUtils.isSmSecOnlyEnrolled(lazyDevice))
        ){
            // Lock is withheld from Windows desktop, Windows Phone 8.0, and container-only or
            // SmSec-only enrollments.
            tempDeviceActions.add(new DeviceAction("action_lock"));
        }

        //Reconfigure SMC App
        if(isReconfigureSMCAppConfigured(customer)
                && (lazyDevice.getOs().isIosPlatform() || lazyDevice.getOs().isWinPhonePlatform())
                && !(DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice))){
            // Offered only on iOS and Windows Phone, and never to container-only enrollments.
            tempDeviceActions.add(new DeviceAction("action_reconfigure_smc_app"));
        }

        //Reset App Protection Password
        if(isResetAppProtectionPwdConfigured(customer)
                && lazyDevice.getOs().isAndroidPlatform()
                && !(DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice)
                || DeviceUtils.isSmSecOnlyEnrolled(lazyDevice))
        ){
            // Android only, excluding container-only and SmSec-only enrollments.
            tempDeviceActions.add(new DeviceAction("action_reset_app_protection"));
        }

        //Reset SME Password
        if(resetSme(customer, lazyDevice)){
            // resetSme requires the flag, an Android or iOS device, and an SSW or SSE app
            // enrollment.
            tempDeviceActions.add(new DeviceAction("action_reset_sme"));
        }

        //Sync MDM
        if(isSyncDeviceConfigured(customer) && DeviceUtils.isSyncAvailable(lazyDevice)){
            tempDeviceActions.add(new DeviceAction("action_sync"));
        }

        //Unlock
        if(isUnlockDeviceConfigured(customer) && isWinPhone81OrHigherOrOtherPlatform(lazyDevice)
                && (isAndroidVersionLowerThan7(lazyDevice)
                    || DeviceUtils.isAfwDeviceOwnerEnrolled(lazyDevice))
                && !(DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice))
                && !(OsPlatform.macos.equals(lazyDevice.getOs().getPlatform()))
                && !(DeviceUtils.isSmSecOnlyEnrolled(lazyDevice))){
            // On Android 7 or later only AFW device-owner enrollments qualify. Other platforms
            // pass the version test, but macOS, Windows desktop, Windows Phone 8.0, container-only
            // and SmSec-only devices are excluded.
            tempDeviceActions.add(new DeviceAction("action_unlock"));
        }

        //Wipe
        boolean afwEnrolled = DeviceUtils.isAfwEnrolled(lazyDevice);
        boolean wipeDeviceConfigured = isWipeDeviceConfigured(customer);
        // Plain wipe for devices that are not AFW-enrolled; AFW devices are handled by the next
        // block.
        if(wipeDeviceConfigured
                && !afwEnrolled
                && !(DeviceUtils.isDalvavioContainerOnlyEnrolled(lazyDevice))
                && !(DeviceUtils.isSmSecOnlyEnrolled(lazyDevice))){
            tempDeviceActions.add(new DeviceAction("action_wipe"));
        }

        boolean wipeAfwDeviceConfigured = isWipeAfwDeviceConfigured(customer);
        boolean afwDeviceOwnerEnrolled = DeviceUtils.isAfwDeviceOwnerEnrolled(lazyDevice);
        boolean afwProfileOwnerEnrolled = DeviceUtils.isAfwProfileOwnerEnrolled(lazyDevice);
        // A profile-owner AFW device with the AFW flag gets action_wipe_afw. Otherwise a
        // device-owner AFW device gets plain action_wipe when either wipe flag is set; for
        // example, device owner with ssp.wipedevice true and ssp.wipeAfwdevice false gives
        // action_wipe. The else-if keeps a device from getting both actions from this block.
        if(wipeAfwDeviceConfigured && afwProfileOwnerEnrolled){
            tempDeviceActions.add(new DeviceAction("action_wipe_afw"));
        } else if ((wipeDeviceConfigured || wipeAfwDeviceConfigured)&& afwDeviceOwnerEnrolled){
            tempDeviceActions.add(new DeviceAction("action_wipe"));
        }
        if (isDeviceScreamConfigured(customer) && DeviceUtils.isDeviceScreamAvailable(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_device_scream"));
        }

        // Enable and disable lost mode share one customer flag, but each is added only if its own
        // DeviceUtils availability check passes.
        if (isLostModeConfigured(customer) && DeviceUtils.isEnableLostModeAvailable(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_enable_lost_mode"));
        }

        if (isLostModeConfigured(customer) && DeviceUtils.isDisableLostModeAvailable(lazyDevice)) {
            tempDeviceActions.add(new DeviceAction("action_disable_lost_mode"));
        }
    }

    protected boolean isWindowsPlatform(Os os){
	    return os.getPlatform() == OsPlatform.windowsdesktop || os.getPlatform() == OsPlatform.windowsphone;
    }

    /**
     * All three conditions must hold: the customer flag, an Android or iOS device, and an SSW or
     * SSE app enrollment.
     */
    protected boolean resetSme(Customer customer, Device device){
        return isResetSmePwdConfigured(customer)
                && isAndroidOrIosDevice(device)
                && hasSswOrSseEnrolled(device);

    }

    protected boolean isAndroidOrIosDevice(Device device){
        return device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform();
    }

    protected boolean hasSswOrSseEnrolled(Device device){
        return DeviceUtils.isSswAppEnrolled(device) || DeviceUtils.isSseAppEnrolled(device);
    }

    /**
     * Builds the list in a fixed order: decommission or delete, reconfigure, managed-device
     * actions, then resume actions. deviceAdminBundleFailed only controls whether the
     * managed-device actions are added.
     */
    public List<DeviceAction> createActionListOfDevice(Logger logger, Device lazyDevice, SSPProvisioningConfig currentSspConfig, boolean deviceAdminBundleFailed){
    	logger.debug("createActionListOfDevice()");

    	// The device's customer is used only for its ID; the customer is reloaded with
    	// customerProperties fetched, which every flag getter below reads.
    	Customer customer = customerDao.getById(lazyDevice.getDeviceGroup().getCustomer().getCustomerId(), Customer_.customerProperties);

    	List<DeviceAction> tempDeviceActions = new ArrayList<>();
        // Returns an empty list when no action flag is set, so no transition queries run.
        if (!isActionAvailable(customer)){
            return tempDeviceActions;
        }
        //Decommission Device
        if(isDecommissionDeviceConfigured(customer) && lazyDevice.getManagedState().equals(ManagedState.managed) && !(DeviceUtils.isAfwEnrolled(lazyDevice))){
        	// Decommission needs a managed, non-AFW device, while delete needs a device that is
        	// not managed, so the two never appear together.
        	tempDeviceActions.add(new DeviceAction("action_decommission"));
        }

        //Delete Device
        if(isDeleteDeviceConfigured(customer) && !lazyDevice.getManagedState().equals(ManagedState.managed)){
        	tempDeviceActions.add(new DeviceAction("action_delete"));
        }

        boolean reconfigurePossible = false;
        // Chooses the bundle IDs by platform; any platform not matched here falls through to the
        // Windows desktop IDs.
        if(lazyDevice.getOs().isAndroidPlatform()){
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getAndroidTaskBundleIdCorporate(), currentSspConfig.getAndroidTaskBundleIdPersonal());
        } else if(lazyDevice.getOs().isIosPlatform()) {
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getIosTaskBundleIdCorporate(), currentSspConfig.getIosTaskBundleIdPersonal());
        } else if(lazyDevice.getOs().isWinPhonePlatform()) {
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getWinPhoneProfileIdCorporate(), currentSspConfig.getWinPhoneProfileIdPersonal());
        } else if(lazyDevice.getOs().isMacOsPlatform()) {
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getMacOsTaskBundleIdCorporate(), currentSspConfig.getMacOsTaskBundleIdPersonal());
        } else {
            reconfigurePossible = areTaskBundleIdCorporateAndPersonalValid(currentSspConfig.getWinDesktopTaskBundleIdCorporate(), currentSspConfig.getWinDesktopTaskBundleIdPersonal());
        }

        //Reconfigure Device
        if(isReconfigureDeviceConfigured(customer) && reconfigurePossible){
        	tempDeviceActions.add(new DeviceAction("action_reconfigure"));
        }

        // Device-level actions need a managed device whose admin bundle succeeded.
        if(lazyDevice.getManagedState().equals(ManagedState.managed) && !deviceAdminBundleFailed) {
            addActionsManagedBundleSuccess(tempDeviceActions, lazyDevice, customer);
        }

        //Resume Enrollment
        if (hasDeviceSpecificActiveTransition(lazyDevice.getDeviceId(), customer.getCustomerId(), TransitionType.enroll)){
        	// Each resume check queries transitionDao separately for this device and customer.
        	tempDeviceActions.add(new DeviceAction("action_resume_enrollment"));
        }

        //Resume SMC App Reconfiguration
        if (hasDeviceSpecificActiveTransition(lazyDevice.getDeviceId(), customer.getCustomerId(),  TransitionType.reconfigure_smc_app)){
        	tempDeviceActions.add(new DeviceAction("action_resume_smc_app_reconfiguration"));
        }

        return tempDeviceActions;
    }

    /**
     * Loads the transitions of this device and customer that are in active states and reports
     * whether any has the given type; an empty list gives false.
     */
    protected boolean hasDeviceSpecificActiveTransition(Long deviceId, Long customerId, TransitionType transitionType){
        List<Transition> transitions = transitionDao.list(deviceId, customerId, TransitionUtils.ACTIVE_TRANSITION_STATES);
        Optional<Transition> optional = transitions.stream().filter(t -> t.getTransitionType().equals(transitionType)).findFirst();
        if(optional.isPresent()){
            return true;
        }
        return false;
    }

    /**
     * Hides a transition if any rule below matches. For example, a finished enroll transition
     * created by admin is hidden, and so is a task inside a bundle created by system whatever its
     * status. An active taskbundle created by ssp stays visible.
     */
    public boolean isTransitionUserRelevant(Transition transition){
        boolean remove=false;
        
        //Task created by admin/system and is a TASKBUNDLE Task
        remove |= isTransitionOfAdminOrSystem(transition) && isTransitionTaskBundleTask(transition) && !isTransitionTaskBundle(transition);
        
        //Finished Transitions by admin/system
        remove |= isTransitionOfAdminOrSystem(transition) && isTransitionFinished(transition);
        
        //Finished TaskBundles
        remove |= isTransitionTaskBundle(transition) && isTransitionFinished(transition);
        
        return !remove;
    }
    
    boolean isTransitionOfSsp(Transition t){
    	return TransitionCreator.ssp.equals(t.getTransitionCreator());
    }
    
    /**
     * The transition counts only if its creator is admin or system; any other creator, such as
     * ssp, does not count.
     */
    boolean isTransitionOfAdminOrSystem(Transition t){
    	return TransitionCreator.admin.equals(t.getTransitionCreator()) || TransitionCreator.system.equals(t.getTransitionCreator());
    }
    
    boolean isTransitionTaskBundle(Transition t){
    	return TransitionType.taskbundle.equals(t.getTransitionType());
    }
    
    /**
     * A non-null associated task bundle task marks the transition as a task inside a bundle.
     */
    boolean isTransitionTaskBundleTask(Transition t){
    	return t.getAssociatedTaskBundleTask()!=null;
    }    

    boolean isTransitionFinished(Transition t){
    	return TransitionUtils.FINAL_TRANSITON_STATES.contains(t.getStatus());
    }
    
    /**
     * A null state counts as OK; only SELFPROVISIONING_FAILED is not OK.
     */
    public boolean isSspStateOk(Device device) {
        return device.getSspState()==null || !SSPState.SELFPROVISIONING_FAILED.equals(device.getSspState());
    }

	/**
	 * Lets callers replace the injected MdmSystemConfiguration; the next setter does the same for
	 * SystemProperties.
	 */
	public void setMdmSystemConfiguration(MdmSystemConfiguration mdmSystemConfiguration) {
		this.mdmSystemConfiguration = mdmSystemConfiguration;
	}
    
	public void setSystemProperties(SystemProperties systemProperties) {
		this.systemProperties = systemProperties;
	}

    /**
     * Derives the customer's AES key, then decrypts each installed profile payload and parses it
     * as SMCProfile XML. It collects every section whose type is exactly "passwordPolicy", in
     * profile order.
     */
    public List<ProfileSection> getPasswordPoliciesOfDevice(Device device, Long customerId) throws Exception {
        List<ProfileSection> passwordPolicySections = new ArrayList<>();
        byte[] aesKey = null;
        try {
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);

            for (InstalledProfile installedProfile : device.getInstalledProfiles()) {
                // A fresh Persister is created for each profile.
                Serializer serializer = new Persister();
                // The decrypted bytes are wrapped in a stream that try-with-resources closes after
                // each profile is parsed.
                try (InputStream inputStream = new ByteArrayInputStream(AES.decodeAndDecrypt(installedProfile.getPayload(), aesKey))) {
                    SMCProfile tmpAndroidProfile;
                    tmpAndroidProfile = serializer.read(SMCProfile.class, inputStream);
                    for (ProfileSection profileSection : tmpAndroidProfile.getProfileSections()) {
                        if ("passwordPolicy".equals(profileSection.getType())) {
                            passwordPolicySections.add(profileSection);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure in key derivation, decryption or parsing ends the whole call, so no
            // partial list is returned; the finally block still runs first.
            throw e;
        } finally {
            // wipe the key material from memory
            if (aesKey != null) {
                // Overwrites the key bytes with zeros once the work is done, whether or not it
                // succeeded.
                Arrays.fill(aesKey, (byte) 0);
            }
        }
        return passwordPolicySections;
    }
}
