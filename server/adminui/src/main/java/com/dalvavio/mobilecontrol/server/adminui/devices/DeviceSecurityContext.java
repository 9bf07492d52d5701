/*
 * Answers per-action permission questions for the device administration views. Each method passes
 * one fixed right key to the inherited hasUserSufficientRights and returns its result unchanged.
 * Three methods also require a second condition: the two container-related decommission checks
 * need the current customer's advanced license from the session, and the Android IoT show check
 * needs SMC to be available for the user. No state is kept beyond the injected beans, so the
 * methods can be called in any order. Views reach the bean by its EL name, for example
 * #{deviceSecurityContext.hasWipeRight()}.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.SecurityContext;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * CDI creates a new instance for each request, so the injected session and user beans are resolved
 * per request and no answer carries over to the next request.
 */
@RequestScoped
@Named(value = "deviceSecurityContext")
public class DeviceSecurityContext extends SecurityContext {

    /**
     * Pins the serialization version number instead of letting the JVM derive one from the shape
     * of the class.
     */
    private static final long serialVersionUID = 2617565887120415982L;

    @Inject
    protected Logger logger;
    /**
     * Supplies the current customer; only the container and SMSEC decommission checks read it, for
     * the advanced license flag.
     */
    @Inject
    protected SessionInformation sessionInfo;

    /**
     * Read only by the Android IoT show check, to ask whether SMC is available.
     */
    @Inject
    protected UserBean userBean;

    /**
     * Passes the same key as hasAndroidProfileUninstallRight, so the two methods always return the
     * same value.
     */
    public boolean hasUninstallAndroidProfileRight() {
        return hasUserSufficientRights("ANDROID_PROFILE_UNINSTALL");
    }

    public boolean hasAndroidProfileTransferRight() {
        return hasUserSufficientRights("ANDROID_PROFILE_TRANSFER");
    }

    /**
     * Each key is a literal with no shared constant, so changing a right's key means editing the
     * string in every method that uses it.
     */
    public boolean hasShowAndroidPoliciesRight() {
        return hasUserSufficientRights("DEVICE_SHOW_ANDROIDPOLICIES");
    }

    public boolean hasAssignAndroidPoliciesRight() {
        return hasUserSufficientRights("ANDROID_POLICY_ASSIGNMENT");
    }

    public boolean hasShowAndroidProfilesRight() {
        return hasUserSufficientRights("DEVICE_SHOW_ANDROIDPROFILES");
    }

    public boolean hasInstAndProfileExportRight() {
        return hasUserSufficientRights("DEVICE_INST_AND_PROFILE_EXPORT");
    }

    public boolean hasIosProfileTransferRight() {
        return hasUserSufficientRights("IPHONE_PROFILE_TRANSFER");
    }

    public boolean hasShowIosProfilesRight() {
        return hasUserSufficientRights("DEVICE_SHOW_IOSPROFILES");
    }

    public boolean hasShowIosPoliciesRight() {
        return hasUserSufficientRights("DEVICE_SHOW_IOSPOLICIES");
    }

    public boolean hasAssignIosPoliciesRight() {
        return hasUserSufficientRights("IPHONE_POLICY_ASSIGNMENT");
    }

    /**
     * Showing and assigning Windows desktop policies use separate keys, so a user may be able to
     * see policies without being allowed to assign them. The Windows mobile pair below works the
     * same way.
     */
    public boolean hasShowWindowsDesktopPoliciesRight() {
        return hasUserSufficientRights("DEVICE_SHOW_WINDESKTOPPROFILES");
    }

    public boolean hasAssignWindowsDesktopPolicyRight() {
        return hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_TRANSFER");
    }

    public boolean hasShowWindowsMobilePoliciesRight() {
        return hasUserSufficientRights("DEVICE_SHOW_WINPHONEPROFILES");
    }

    public boolean hasAssignWindowsMobilePolicyRight() {
        return hasUserSufficientRights("WINDOWS_PHONE_PROFILE_TRANSFER");
    }

    /**
     * Showing Android IoT policies uses the policy show right and needs SMC for the user.
     */
    public boolean hasShowAndroidIotPoliciesRight() {
        // Because && short-circuits, isSmcAvailable is consulted only when the right is present.
        // For example, a user with the right but without SMC gets false, and a user without the
        // right gets false without userBean being touched.
        return hasUserSufficientRights("ANDROID_IOT_PROFILE_SHOW") && userBean.isSmcAvailable();
    }

    /**
     * Assigning an Android IoT policy uses the policy transfer right.
     */
    public boolean hasAssignAndroidIotPoliciesRight() {
        // No SMC condition applies here, so a user with the transfer right can get true even while
        // hasShowAndroidIotPoliciesRight returns false.
        return hasUserSufficientRights("ANDROID_IOT_PROFILE_TRANSFER");
    }

    /**
     * Task visibility is tied to the transition browse key, not to a device key.
     */
    public boolean hasShowTasksRight() {
        return hasUserSufficientRights("TRANSITION_BROWSE");
    }

    public boolean hasLocateRight() {
        return hasUserSufficientRights("DEVICE_LOCATE");
    }

    public boolean hasDecommissionDalvavioContainerRight() {
        // The customer's advanced license is read only after the right check passes. A user with
        // the right under a customer without the advanced license gets false.
        return hasUserSufficientRights("DEVICE_DECOMMISSION_DALVAVIO_CONTAINER") && sessionInfo.getCurrentCustomer().getAdvancedLicense();
    }

    public boolean hasDecommissionSmsecRight() {
        // Uses the same two-part rule as the container decommission check, with the SMSEC key in
        // its place.
        return hasUserSufficientRights("DEVICE_DECOMMISSION_SMSEC") && sessionInfo.getCurrentCustomer().getAdvancedLicense();
    }

    public boolean hasDecommissionRight() {
        // Plain decommission has no license condition, so it can be true while both specialised
        // decommission checks are false.
        return hasUserSufficientRights("DEVICE_DECOMMISSION");
    }

    public boolean hasDuplicateRight() {
        return hasUserSufficientRights("DEVICE_DUPLICATE");
    }

    public boolean hasDeleteRight() {
        return hasUserSufficientRights("DEVICE_DELETE");
    }

    public boolean hasCreateRight() {
        return hasUserSufficientRights("DEVICE_CREATE");
    }

    public boolean hasUpdateRight() {
        // This general update key does not cover the field-level checks that follow. Each of those
        // has its own key, and none implies another in this class.
        return hasUserSufficientRights("DEVICE_UPDATE");
    }

    public boolean hasWipeRight() {
        return hasUserSufficientRights("DEVICE_WIPE");
    }

    public boolean hasUpdateNameRight() {
        return hasUserSufficientRights("DEVICE_UPDATE_NAME");
    }

    public boolean hasUpdateDescriptionRight() {
        return hasUserSufficientRights("DEVICE_UPDATE_DESCRIPTION");
    }

    public boolean hasUpdatePhoneNumberRight() {
        return hasUserSufficientRights("DEVICE_UPDATE_PHONE_NUMBER");
    }

    public boolean hasUpdateEmailAddressRight() {
        return hasUserSufficientRights("DEVICE_UPDATE_EMAIL_ADDRESS");
    }

    public boolean hasShowDeviceGroupRight() {
        return hasUserSufficientRights("DEVICEGROUP_SHOW");
    }

    public boolean hasUpdateDeviceGroupRight() {
        // Changing a device's group is a device update key, separate from DEVICEGROUP_SHOW above,
        // which controls only seeing the group.
        return hasUserSufficientRights("DEVICE_UPDATE_DEVICEGROUP");
    }

    public boolean hasUpdateDeviceOwnerRight() {
        return hasUserSufficientRights("DEVICE_UPDATE_OWNER");
    }

    public boolean hasUpdateLdapRight() {
        return hasUserSufficientRights("DEVICE_UPDATE_LDAP");
    }

    public boolean hasRequestMirroringRight() {
        return hasUserSufficientRights("DEVICE_REQUESTMIRRORING");
    }

    public boolean hasResetAppProtectionPasswordRight() {
        return hasUserSufficientRights("DEVICE_RESETAPPPROTECTIONPASSWORD");
    }

    public boolean hasContainerActionsRight() {
        // Container actions, SMSEC scans and locking are each gated by their own key, with no
        // license condition attached.
        return hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS");
    }

    public boolean hasSmsecScanNowRight() {
        return hasUserSufficientRights("DEVICE_SMSEC_SCAN_NOW");
    }

    public boolean hasLockRight() {
        return hasUserSufficientRights("DEVICE_LOCK");
    }

    public boolean hasUpdateCustomPropertiesRight() {
        // Editing custom properties and exporting them use different keys, so export can be
        // allowed while editing is not.
        return hasUserSufficientRights("DEVICE_UPDATE_CUSTOM_PROPERTIES");
    }

    public boolean hasCustomPropertiesExportRight() {
        return hasUserSufficientRights("DEVICE_CUSTOM_PROPERTIES_EXPORT");
    }

    public boolean hasInternalPropertiesShowRight() {
        return hasUserSufficientRights("DEVICE_SHOW_INTERNAL_PROPERTIES");
    }

    public boolean hasClientPropertiesExportRight() {
        return hasUserSufficientRights("DEVICE_CLIENT_PROPERTIES_EXPORT");
    }

    public boolean hasServerPropertiesExportRight() {
        return hasUserSufficientRights("DEVICE_SERVER_PROPERTIES_EXPORT");
    }

    public boolean hasAppsShowRight() {
        return hasUserSufficientRights("DEVICE_SHOW_SOFTWARE");
    }

    public boolean hasEnrollRight() {
        return hasUserSufficientRights("DEVICE_ENROLL");
    }

    public boolean hasSyncRight() {
        return hasUserSufficientRights("DEVICE_SYNC");
    }

    public boolean hasTextSmsCreateRight() {
        // Sending a text SMS is checked against a key outside the DEVICE_ family.
        return hasUserSufficientRights("TEXTSMS_CREATE");
    }

    public boolean hasTransferTaskBundleRight() {
        return hasUserSufficientRights("TASKBUNDLE_TRANSFER");
    }

    public boolean hasTransitionExportRight() {
        return hasUserSufficientRights("TRANSITION_EXPORT");
    }

    public boolean hasComplianceViolationExportRight() {
        return hasUserSufficientRights("COMPLIANCE_VIOLATION_EXPORT");
    }

    public boolean hasComplianceCriteriaShowRight() {
        return hasUserSufficientRights("COMPLIANCECRITERIASET_SHOW");
    }

    public boolean hasSmSecScanResultExportRight() {
        return hasUserSufficientRights("DEVICE_SMSEC_SCAN_RESULT_EXPORT");
    }

    public boolean hasInstCertificateExportRight() {
        return hasUserSufficientRights("DEVICE_INST_CERTIFICATE_EXPORT");
    }

    public boolean hasInstIosAppExportRight() {
        return hasUserSufficientRights("DEVICE_INST_IOS_APP_EXPORT");
    }

    public boolean hasAppsInstallRight() {
        // Installing and uninstalling software are gated separately, so a user may be allowed one
        // without the other.
        return hasUserSufficientRights("SOFTWARE_INSTALL");
    }

    public boolean hasAppsUninstallRight() {
        return hasUserSufficientRights("SOFTWARE_UNINSTALL");
    }

    public boolean hasInstAndAppExportRight() {
        return hasUserSufficientRights("DEVICE_INST_AND_APP_EXPORT");
    }

    public boolean hasShowInternalUserRight() {
        return hasUserSufficientRights("INTERNAL_USER_SHOW");
    }

    public boolean hasShowExternalUserRight() {
        return hasUserSufficientRights("EXTERNAL_USER_SHOW");
    }

    public boolean hasResetSswPasswordRight() {
        // Backed by the DEVICE_RESETSMEPASSWORD key.
        return hasUserSufficientRights("DEVICE_RESETSMEPASSWORD");
    }

    public boolean hasResetActiveSyncIdRight() {
        return hasUserSufficientRights("DEVICE_RESET_ACTIVE_SYNC_ID");
    }

    public boolean hasReconfigureSmcAppRight() {
        return hasUserSufficientRights("DEVICE_RECONFIGURE_SMC_APP");
    }

    public boolean hasActivationLockBypassRight() {
        return hasUserSufficientRights("DEVICE_PERFORM_ACTIVATION_LOCK_BYPASS");
    }

    public boolean hasModifyEasPermissionRight() {
        return hasUserSufficientRights("MODIFY_EAS_PERMISSION");
    }

    public boolean hasModifySmeAutoLockRight() {
        return hasUserSufficientRights("DEVICE_MODIFY_SME_AUTO_LOCK");
    }

    public boolean hasUpdateNacStateRight() {
        return hasUserSufficientRights("DEVICE_UPDATE_NAC_STATE");
    }

    public boolean hasResetLoginDataRight() {
        return hasUserSufficientRights("DEVICE_RESETLOGINDATA");
    }

    public boolean hasInstIosProfileExportRight() {
        return hasUserSufficientRights("DEVICE_INST_IOS_PROFILE_EXPORT");
    }

    public boolean hasIosProfileUninstallRight() {
        // iOS profile uninstall uses the IPHONE_ key family, like the iOS transfer and assignment
        // checks above.
        return hasUserSufficientRights("IPHONE_PROFILE_UNINSTALL");
    }

    public boolean hasAndroidProfileUninstallRight() {
        // Returns whatever the ANDROID_PROFILE_UNINSTALL check returns, the same as
        // hasUninstallAndroidProfileRight, so views may use either method name.
        return hasUserSufficientRights("ANDROID_PROFILE_UNINSTALL");
    }
}
