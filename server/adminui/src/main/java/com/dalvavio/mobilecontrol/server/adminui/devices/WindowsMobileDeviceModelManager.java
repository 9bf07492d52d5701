/*
 * Backs the view-scoped JSF page for a single Windows Mobile device by overriding the platform
 * hooks of AbstractDeviceModelManager. The initialize hook loads localized profile state labels
 * and then builds one row per assigned Windows phone profile by comparing the assigned revision
 * with the revision active on the device. The labels must be loaded before that refresh, because
 * each row copies one of them. The user picks a profile from the shared select dialog, and the
 * confirm handler assigns it, rebuilds the rows and redirects back to the policies tab. A details
 * handler decrypts the one installed profile's payload with a customer-specific key and splits the
 * parsed configuration into displayable sections.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.profiles.winphone.WindowsPhoneConfigWithState;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.AppRestrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * View-scoped, so the fields below keep their values across requests for the same page view and
 * are rebuilt when a new view is opened.
 */
@Named("windowsMobileDeviceModelManager")
@ViewScoped
public class WindowsMobileDeviceModelManager extends AbstractDeviceModelManager {

    //define serial version UID for this class for serialization
    private static final long serialVersionUID = 6046686572580902281L;

    /**
     * Used to list the profiles that can be assigned, and released in destroy together with the
     * bean.
     */
    @Inject
    protected WinPhoneProfileService winPhoneProfileService;

    /**
     * One row per Windows phone assigned object, replaced wholesale by
     * refreshAssignedWindowsMobilePolicies; it stays an empty list when the device has no assigned
     * objects.
     */
    protected List<AssignedProfileContainer> assignedWindowsMobilePolicies;

    /**
     * Read by the page through its getter; onShowAssignedWindowsMobilePolicyDetails sets it to
     * true and onCancelShowAssignedWindowsMobilePolicyDetails sets it to false.
     */
    protected boolean showAssignedWindowsMobilePolicyDetails;

    /**
     * Sections of the decrypted installed profile in display order; replaced only when a payload
     * is actually loaded, so an early return keeps the previous list.
     */
    protected List<WindowsPhoneConfigWithState> tmpWindowsMobilePolicySectionsWithState;

    /**
     * The single installed profile whose payload is shown in the details layer.
     */
    protected InstalledProfile tmpAssignedPolicy;

    /*
     * store the localized profile state strings
     */
    protected String windowsMobileProfileStateApplied;

    /**
     * These labels are copied into rows by the refresh; while they are still null, every row's
     * state would be null.
     */
    protected String windowsMobileProfileStateApplying;

    protected String windowsMobileProfileStateUpdate;

    protected String windowsMobileProfileStateRemove;

    @Override
    @PreDestroy
    public void destroy() {
        // Base cleanup runs first, then the profile service owned by this bean is released.
        super.destroy();
        winPhoneProfileService.destroy();
    }

    @Override
    protected Device createNewDevicePlatformSpecific() {
        logger.debug("create new windows mobile device");

        // The platform is fixed here, so every device created through this bean is a windowsphone
        // device.
        return deviceService.create(OsPlatform.windowsphone);
    }

    @Override
    protected void initializePlatformSpecificDeviceInformation() {
        logger.debug("initializePlatformSpecificDeviceInformation()");

        // Labels are resolved once per initialization, before the refresh below that reads them.
        windowsMobileProfileStateApplied = facesContextService
            .getLocalizedMessage("windowsMobile_profile_state_applied");
        windowsMobileProfileStateApplying = facesContextService
            .getLocalizedMessage("windowsMobile_profile_state_applying");
        windowsMobileProfileStateUpdate = facesContextService.getLocalizedMessage("windowsMobile_profile_state_update");
        windowsMobileProfileStateRemove = facesContextService.getLocalizedMessage("windowsMobile_profile_state_remove");

        /* Get profiles assigned to the windows mobile device */
        refreshAssignedWindowsMobilePolicies();
    }

    @Override
    protected void refreshPhoneNumberToShow() {
        // The raw device phone number is shown without any further formatting.
        phoneNumberToShow = device.getPhonenumber();
    }

    @Override
    protected RequestUrlBuilder getPlatformSpecificUrlBuilder() {
        // Base page URL; onAssignWindowsMobilePolicyConfirmed adds the tab, id and redirect
        // parameters to it.
        return new RequestUrlBuilder("/content/devices/showDevice/windowsMobileDevice.xhtml");
    }

    @Override
    protected void calculateActiveTabIndex(String requestTab) {

        // Constant-first equals makes a null tab name safe; any unknown name leaves
        // activeDeviceTabIndex unchanged.
        if ("compliance".equals(requestTab)) {

            activeDeviceTabIndex = calculateTheTabindexOfComplianceTab();

        }
        else if ("task".equals(requestTab)) {

            activeDeviceTabIndex = calculateTheTabindexOfTaskTab();

        }
        else if ("windowsMobilePolicies".equals(requestTab)) {

            activeDeviceTabIndex = calculateTheTabindexOfWindowsMobilePoliciesTab();

        }

    }

    /**
     * The policies tab is always reported as the first tab, index 0.
     */
    protected Integer calculateTheTabindexOfWindowsMobilePoliciesTab() {

        // XXX update this statements once you add more tabs
        return 0;
    }

    /**
     * Calculates the tabindex position to select when displaying a request for 'compliance'.
     */
    protected Integer calculateTheTabindexOfComplianceTab() {

        // Starts after the first tab and adds one for each optional tab shown before compliance.
        // Example: with the policies right, extended mode on and the internal properties right,
        // the result is 1 + 1 + 2 = 4; with none of these, it is 1.
        int tabIndexComplianceTab = 1;

        if (deviceSecurityContext.hasShowWindowsMobilePoliciesRight()) {
            tabIndexComplianceTab++;
        }

        // Extended mode adds one tab, or two when the user may also see internal properties.
        if (userBean.isExtendedDeviceDetailsActive()) {

            /*
             * If extended mode is active the user has at least the right to see device actions Then grant him access to the device extended information
             */
            tabIndexComplianceTab += deviceSecurityContext.hasInternalPropertiesShowRight() ? 2 : 1;
        }

        return tabIndexComplianceTab;
    }


    /**
     * Calculates the tabindex position to select when displaying a request for 'tasks'.
     */
    protected Integer calculateTheTabindexOfTaskTab() {

        /* default position */
        Integer tabIndexTasksTab = 1;

        // Same counting as for the compliance tab, plus one each for the compliance and
        // certificate tabs. Example: policies right, extended mode without the internal properties
        // right, two violations and no certificates give 1 + 1 + 1 + 1 = 4.
        if (deviceSecurityContext.hasShowWindowsMobilePoliciesRight()) {
            tabIndexTasksTab++;
        }

        if (userBean.isExtendedDeviceDetailsActive()) {

            /*
             * If extended mode is active user has at least the right to see device actions. Then grant him access to the device extended information
             */
            tabIndexTasksTab++;
        }

        if (deviceSecurityContext.hasInternalPropertiesShowRight() && userBean.isExtendedDeviceDetailsActive()) {

            tabIndexTasksTab++;
        }

        // Violation and certificate tabs count only when their lists are non-null and non-empty.
        if (null != device.getComplianceViolations() && !device.getComplianceViolations().isEmpty()) {
            tabIndexTasksTab++;
        }

        if (null != device.getInstalledCertificates() && !device.getInstalledCertificates().isEmpty()) {
            tabIndexTasksTab++;
        }

        return tabIndexTasksTab;
    }


    /**
     * Refreshes the data of assigned policies.
     */
    protected void refreshAssignedWindowsMobilePolicies() {
        logger.debug("refreshAssignedWindowsMobilePolicies");

        // A fresh list on each call, so rows for objects that are no longer assigned do not
        // linger.
        assignedWindowsMobilePolicies = new ArrayList<>();

        if (device.getAssignedObjects() == null) {
            return;
        }

        // set assigned and actual profiles in tab
        for (AssignedObject assignedObject : device.getAssignedObjects()) {

            // make sure, only windows mobile policies are covered by this tab
            if (!ManagedObjectType.winphoneProfile.equals(assignedObject.getManagedObjectType())) {
                // Other managed object types belong to other tabs and are skipped.
                continue;
            }

            AssignedProfileContainer container = new AssignedProfileContainer();
            // Decision per entry: assigned without an active revision shows applying; active
            // without an assigned one shows remove; with both, it shows applied if the checksums
            // match and update if they differ; with neither, the entry is logged and dropped.
            ManagedObjectRevision active = null;

            // The active revision is looked up under this client key; a missing key leaves active
            // null, which is treated as not on the device.
            if (assignedObject.getActiveAssignedObjects().containsKey("native windows phone client")) {
                active = assignedObject.getActiveAssignedObjects()
                    .get("native windows phone client").getActive();
            }

            // is the policy assigned but does not yet exist on the device
            // it gets applied
            if (assignedObject.getAssigned() != null && active == null) {

                container.setName((assignedObject.getAssigned()).getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());
                container.setState(windowsMobileProfileStateApplying);

            }
            // is the policy not assigned but still exist on the device
            // it gets removed
            else if (assignedObject.getAssigned() == null && active != null) {

                container.setName(active.getName());
                container.setDescription(active.getDescription());
                container.setVersion(active.getVersion());
                container.setState(windowsMobileProfileStateRemove);

            }
            // does the policy exist on the device but has a different checksum
            // it gets updated
            else if (active != null) {

                // Both revisions are non-null here, because the earlier branches handled every
                // case where one of them is null.
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());

                // Is the profile the actual one
                if (active.getChecksum().equals(assignedObject.getAssigned().getChecksum())) {

                    // Only matching checksums mark the row as installed; an update keeps installed
                    // at its default.
                    container.setInstalled(true);
                    container.setState(windowsMobileProfileStateApplied);

                }
                else {

                    container.setState(windowsMobileProfileStateUpdate);

                }

            }
            else {
                // neither assigned nor active: the entry is broken
                logger.warn("found a broken assigned object entry for " + device + " with " + assignedObject);
                // Broken entries are never added to the rows.
                continue;
            }

            assignedWindowsMobilePolicies.add(container);
        }


    }


    /**
     * Lets the user select a windows mobile policy for assignment.
     */
    public void onAssignWindowsMobilePolicy() {

        logger.debug("onAssignWindowsMobilePolicy()");

        try {

            // Only profiles for the device's OS id are offered.
            List<ManagedObject> tmpPoliciesToAssign = winPhoneProfileService.listByOsId(device.getOs().getOsId());

            dialogSelectableItems = new ArrayList<>(tmpPoliciesToAssign.size());

            for (ManagedObject mo : tmpPoliciesToAssign) {
                dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
            }

            // With nothing to offer, a warning is shown and the dialog stays closed.
            if (dialogSelectableItems.isEmpty()) {

                facesContextService.addGlobalMessageToContext("general_no_profile_to_install",
                    FacesMessage.SEVERITY_WARN);
                return;

            }

            // Sorting first makes the preselected default the first item in display order.
            Collections.sort(dialogSelectableItems, new SelectItemComparator());

            dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_policy_confirm");
            // Dialog actions are stored as method name strings, so renaming these methods also
            // requires updating the strings here.
            dialogConfirmMethod = "onAssignWindowsMobilePolicyConfirmed";
            dialogCloseMethod = "onCloseDialog";
            dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();
            showSelectObjectDialog = true;

        }
        catch (Exception e) {

            // Any failure while loading shows the generic error message and the dialog is not
            // opened.
            facesContextService.displayErrorOccuredMessage();
            logger.error("could not load windows mobile policies");

        }

    }


    /**
     * Assigns a windows mobile profile to the device
     */
    public String onAssignWindowsMobilePolicyConfirmed() {

        logger.debug("onAssignWindowsMobilePolicyConfirmed()");

        // Checked on confirm as well; on rejection the empty outcome keeps the user on the current
        // page.
        if (!deviceSecurityContext.hasAssignWindowsMobilePolicyRight()) {

            logger.warn("user does not have permission to assign a windows mobile policy");

            deviceSecurityContext.rejectRequest();

            return "";

        }

        try {

            List<Long> ids = new ArrayList<>();

            ids.add(device.getDeviceId());

            // The selected item holds the profile id as text; a non-numeric value throws
            // NumberFormatException, which is handled by the catch below.
            Long selectedId = Long.valueOf(dialogSelectedItem);

            // The last argument is true only when the device is currently in the managed state.
            deviceService.assignWinPhoneProfileForDevices(ids,
                selectedId,
                ManagedState.managed.equals(device.getManagedState()));

            // update the assigned policies
            refreshAssignedWindowsMobilePolicies();

        }
        catch (Exception e) {

            logger.error("could not assign policy with " + dialogSelectedItem + " for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";

        }
        finally {
            // Runs on success and on failure alike, so the dialog never stays open after a
            // confirm.
            onCloseDialog();
        }

        // Example: for device id 42, the outcome is the device page URL carrying
        // tab=windowsMobilePolicies, id=42 and faces-redirect=true, so JSF redirects back to the
        // policies tab.
        RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
        rub.addParameter("tab", "windowsMobilePolicies");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));

        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }

    /**
     * Lets the user choose which windows mobile policies will be displayed in the details layer.
     */
    public void onShowAssignedWindowsMobilePolicyDetails() {
        logger.debug("onShowInstalledWinPhoneProfileDetails()");

        // Without the right to view policies, the details layer is not opened.
        if (!deviceSecurityContext.hasShowWindowsMobilePoliciesRight()) {
            facesContextService.displayErrorOccuredMessage();
            logger.error("user does not have permission to assign a windows mobile policy");
            return;
        }

        // The layer is flagged as visible before the payload is loaded, so the early returns below
        // leave it open with the previous sections.
        showAssignedWindowsMobilePolicyDetails = true;
        byte[] aesKey = null;

        try {

            List<InstalledProfile> installedProfiles = device.getInstalledProfiles();

            // Proceeds only when there is exactly one installed profile; null, zero or several
            // just log and return.
            if (installedProfiles == null || installedProfiles.size() != 1) {
                logger.error("no assigned policies for device:" + device.getDeviceId());
                return;
            }
            // The payload is decrypted with a key derived from the customer id and the system IV,
            // then decoded as UTF-8 XML into a WindowsPhoneConfig.
            tmpAssignedPolicy = installedProfiles.get(0);

            // Create a key specific for the current customer account
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());

            //decrypt payload
            byte[] decryptedPayload = AES.decodeAndDecrypt(tmpAssignedPolicy.getPayload(), aesKey,
                mdmSystemConfig.getAesInitVector());

            // parse payload string to WindowsPhoneConfig
            WindowsPhoneConfig tmpWinPhoneConfig = WindowsPhoneConfig.fromXml(new String(decryptedPayload, "UTF-8"));

            PasswordPolicy tmpPwdPolicy = null;
            Restrictions tmpRestrictions = null;
            List<EasAccount> tmpEasAccs = null;
            List<RootCertificate> tmpCaCerts = null;
            List<Pkcs12Certificate> tmpPkcs12Certs = null;
            List<Wifi> tmpWifiPolicy = null;
            List<Scep> tmpSceps = null;
            AppRestrictions tmpAppRestrictions = null;

            // Sections are appended in a fixed order: Wi-Fi, password policy, restrictions, EAS
            // accounts, root certificates, PKCS#12 certificates, SCEP and app restrictions; any
            // absent section is skipped.
            tmpWindowsMobilePolicySectionsWithState = new ArrayList<>();

            if (tmpWinPhoneConfig.getWifis() != null) {
                tmpWifiPolicy = tmpWinPhoneConfig.getWifis();
                // List sections add one entry per element, while single sections add at most one
                // entry.
                for (Wifi wifi : tmpWifiPolicy) {
                    tmpWindowsMobilePolicySectionsWithState.add(new WindowsPhoneConfigWithState(wifi));
                }
            }

            if (tmpWinPhoneConfig.getPasswordPolicy() != null) {
                tmpPwdPolicy = tmpWinPhoneConfig.getPasswordPolicy();
                tmpWindowsMobilePolicySectionsWithState.add(new WindowsPhoneConfigWithState(tmpPwdPolicy));
            }

            if (tmpWinPhoneConfig.getRestrictions() != null) {
                tmpRestrictions = tmpWinPhoneConfig.getRestrictions();
                tmpWindowsMobilePolicySectionsWithState.add(new WindowsPhoneConfigWithState(tmpRestrictions));
            }

            if (tmpWinPhoneConfig.getEasAccounts() != null) {
                tmpEasAccs = tmpWinPhoneConfig.getEasAccounts();
                for (EasAccount eas : tmpEasAccs) {
                    tmpWindowsMobilePolicySectionsWithState.add(new WindowsPhoneConfigWithState(eas));
                }
            }

            if (tmpWinPhoneConfig.getRootCertificates() != null) {
                tmpCaCerts = tmpWinPhoneConfig.getRootCertificates();
                for (RootCertificate caCert : tmpCaCerts) {
                    tmpWindowsMobilePolicySectionsWithState.add(new WindowsPhoneConfigWithState(caCert));
                }
            }

            if (tmpWinPhoneConfig.getPkcs12Certificates() != null) {
                tmpPkcs12Certs = tmpWinPhoneConfig.getPkcs12Certificates();
                for (Pkcs12Certificate clientCert : tmpPkcs12Certs) {
                    tmpWindowsMobilePolicySectionsWithState.add(new WindowsPhoneConfigWithState(clientCert));
                }
            }

            if (tmpWinPhoneConfig.getSceps() != null) {
                tmpSceps = tmpWinPhoneConfig.getSceps();
                for (Scep scep : tmpSceps) {
                    tmpWindowsMobilePolicySectionsWithState.add(new WindowsPhoneConfigWithState(scep));
                }
            }

            if (tmpWinPhoneConfig.getAppRestrictions() != null) {
                tmpAppRestrictions = tmpWinPhoneConfig.getAppRestrictions();
                tmpWindowsMobilePolicySectionsWithState.add(new WindowsPhoneConfigWithState(tmpAppRestrictions));
            }

        }
        catch (Exception e) {

            // Decryption, decoding and parse errors all end here with a generic message; sections
            // built before the failure stay in the list.
            facesContextService.displayErrorOccuredMessage();
            logger.error(
                "could not parse WindowsPhoneConfig from assigned policy \"" + tmpAssignedPolicy + "\" for device \""
                    + device + "\".",
                e);

            return;

        }
        finally {

            // The key bytes are zeroed on every exit path; the null check covers returns and
            // exceptions that occur before the key is created.
            if (null != aesKey) {
                Arrays.fill(aesKey, (byte) 0);
            }

        }
    }


    /**
     * hides the winmobile policy details
     */
    public void onCancelShowAssignedWindowsMobilePolicyDetails() {

        logger.debug("onCancelShowAssignedWindowsMobilePolicyDetails()");

        // Only hides the layer; the loaded sections and profile stay set until the next load.
        showAssignedWindowsMobilePolicyDetails = false;

    }

    /**
     * Rows for the policies tab, as built by the last refresh.
     */
    public List<AssignedProfileContainer> getAssignedWindowsMobilePolicies() {
        return assignedWindowsMobilePolicies;
    }

    public boolean isShowAssignedWindowsMobilePolicyDetails() {
        return showAssignedWindowsMobilePolicyDetails;
    }

    /**
     * Profile loaded by the last successful details request; it may also be set when parsing later
     * failed.
     */
    public InstalledProfile getTmpAssignedPolicy() {
        return tmpAssignedPolicy;
    }

    public List<WindowsPhoneConfigWithState> getTmpWindowsMobilePolicySectionsWithState() {
        return tmpWindowsMobilePolicySectionsWithState;
    }
}
