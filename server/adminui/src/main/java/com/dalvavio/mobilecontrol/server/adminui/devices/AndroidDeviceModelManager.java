/*
 * Backs the Android device detail page of the admin UI as a view-scoped JSF bean, adding Android
 * data and actions to the shared device model manager it extends. On initialization it turns
 * device properties into display fields, rebuilds the assigned policy lists with localized state
 * text, and loads four installed-app lists, each by a status string. Most user actions take two
 * requests: an open method fills the inherited dialog fields (message, confirm and close method
 * names, selectable items), and the matching Confirmed method checks rights again, asks the device
 * service for the work, closes the dialog in a finally block and returns a redirect URL. Installed
 * profile payloads are decrypted with a customer-specific key and parsed as XML, both to show
 * their sections and to derive a lock code.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedComponentTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedObjectErrorToString;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileSectionWithState;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * View scope keeps one instance for the life of the JSF view, so fields set by an open method,
 * such as the selected dialog item or the generated lock code, are still there when the matching
 * Confirmed method runs on a later request of the same view.
 */
@Named("androidDeviceModelManager")
@ViewScoped
public class AndroidDeviceModelManager extends AbstractDeviceModelManager {

    /**
     * Fixed serial version for this Serializable bean; JSF requires view-scoped beans to be
     * serializable, so changing this value makes stored instances unreadable.
     */
    private static final long serialVersionUID = -7153352561809588512L;

    /**
     * Used to list profiles for the device's OS when building the profile and policy dialogs, and
     * released in destroy together with the parent's resources.
     */
    @Inject
    protected AndroidProfileService androidProfileService;

    /**
     * Localized suffix for a policy whose active checksum matches the assigned profile; null until
     * initializePlatformSpecificDeviceInformation runs, and refreshAssignedAndroidProfiles appends
     * it to a "<component>: " prefix.
     */
    protected String androidProfileStateApplied;

    /**
     * Localized suffix for an assigned policy with no active version reported yet on an enrolled
     * device.
     */
    protected String androidProfileStateApplying;

    /**
     * Localized suffix for an assigned policy whose active checksum differs from the assigned
     * profile's checksum.
     */
    protected String androidProfileStateUpdate;

    /**
     * Localized suffix for an active component that no longer has an assigned profile; it is the
     * only state those removal rows can get.
     */
    protected String androidProfileStateRemove;

    /**
     * Computed once during initialization from the "smsec_app.enrolled" property through
     * BooleanParser; later changes to the device object show only after the next initialization.
     */
    protected boolean smSecEnrolled;

    /**
     * Parsed by the parent's parseDateOutOfPropertyValue from the "smsec_app.last_sync" property
     * during initialization.
     */
    protected Date lastSmSecSyncDate;

    /**
     * Assigned only when knoxAvailable is true; otherwise it keeps its earlier value, which is
     * null on the first initialization of the bean.
     */
    protected String knoxVersion;

    protected boolean knoxAvailable;

    /**
     * Localized label looked up from the raw state property; empty string when the property is
     * missing or empty, and unset when knoxAvailable is false.
     */
    protected String knoxContainerState;

    /**
     * Localized like knoxContainerState, from the license state property, under the same
     * availability condition.
     */
    protected String knoxLicenseState;

    /**
     * Computed in every initialization through DeviceUtils, independent of knoxAvailable; the
     * container tabs and actions need both flags.
     */
    protected boolean knoxContainerAvailable;

    /**
     * Null when the "safe_version" property is absent; otherwise the value
     * DeviceUtils.parseSafeVersion derives from it.
     */
    protected String safeVersion;

    /**
     * Raw "lg_mdm_version" property value, shown unparsed; null when the property is absent.
     */
    protected String lgGateVersion;

    /**
     * Raw "sony_mdm_version" property value, shown unparsed; null when the property is absent.
     */
    protected String sonyApiVersion;

    /**
     * Only read and written through its getter and setter; no logic in this class sets or reads
     * it.
     */
    protected boolean showAndroidInstalledProfile;

    /**
     * True while the section list of an installed profile is shown; the handlers below keep it and
     * the section flag from both being true.
     */
    protected boolean showAndroidInstalledProfileDetails;

    /**
     * True while one section is shown; onShowAndroidProfileSection sets it and clears the list
     * flag, onBackAndroidInstalledProfileSection does the reverse.
     */
    protected boolean showAndroidInstalledProfileSectionDetails;

    /**
     * Last parsed profile; written by onShowInstalledAndroidProfileDetails and by
     * onRemoveLockCode, which overwrites it once per installed profile, so after a lock-code run
     * it holds the last profile parsed there.
     */
    protected SMCProfile tmpAndroidProfile;

    /**
     * Wrappers of tmpAndroidProfile's sections in document order, built by
     * onShowInstalledAndroidProfileDetails; onShowAndroidProfileSection indexes into it and fails
     * if it was never built.
     */
    protected List<AndroidProfileSectionWithState> androidProfileSections;

    /**
     * Section chosen by index in onShowAndroidProfileSection; kept until another section is
     * chosen.
     */
    protected AndroidProfileSectionWithState androidProfileSection;

    /**
     * Only read and written through its getter and setter; nothing in this class fills it.
     */
    protected List<InstalledProfile> filteredInstalledAndroidProfiles;

    /**
     * Rebuilt by refreshAssignedAndroidProfiles: one row per assigned profile with an smsec
     * configuration, plus removal rows for active entries under the "smsec config profile" key.
     */
    protected List<AssignedProfileContainer> assignedAndroidSmSecPolicies;

    /**
     * Rebuilt alongside the smsec list: rows for sse and ssw configurations, plus removal rows for
     * every active entry whose key is not "smsec config profile".
     */
    protected List<AssignedProfileContainer> assignedAndroidDalvavioContainerPolicies;

    /**
     * Only read and written through its getter and setter; nothing in this class fills it.
     */
    protected List<ScanDetail> filteredScanResult;

    /**
     * Loaded with status "installed"; if loading fails it keeps its earlier value, null on the
     * first call.
     */
    protected List<InstalledApp> installedAppsByUser;

    /**
     * Only read and written through its getter and setter; nothing in this class fills it.
     */
    protected List<InstalledApp> filteredInstalledAppsByUser;

    /**
     * Loaded with status "system"; if loading fails it keeps its earlier value.
     */
    protected List<InstalledApp> installedSystemApps;

    protected List<InstalledApp> filteredInstalledSystemApps;

    /**
     * Loaded with status "container"; if loading fails it keeps its earlier value.
     */
    protected List<InstalledApp> installedContainerApps;

    protected List<InstalledApp> filteredInstalledContainerApps;

    /**
     * Loaded with status "containerNonRemovable"; if loading fails it keeps its earlier value.
     */
    protected List<InstalledApp> installedContainerSystemApps;

    protected List<InstalledApp> filteredInstalledContainerSystemApps;

    /**
     * Produced by onRemoveLockCode from the password policy sections and sent by
     * onRemoveLockCodeConfirmed; if the open step did not run in this view, the confirm step sends
     * null.
     */
    protected String removeLockCodeForAndroid;

    @Override
    @PreDestroy
    public void destroy() {
        // The parent's cleanup runs before the profile service is released.
        super.destroy();

        androidProfileService.destroy();
    }

    @Override
    protected Device createNewDevicePlatformSpecific() {
        logger.debug("create new android device");
        // The created device carries the android platform, so the platform checks in this class,
        // such as isAndroidPlatform, hold for it.
        return deviceService.create(OsPlatform.android);
    }

    @Override
    protected void initializePlatformSpecificDeviceInformation() {
        logger.debug("initializePlatform,SpecificDeviceInformation()");

        //localized strings
        androidProfileStateApplied = facesContextService.getLocalizedMessage("config_android_profile_state_applied");
        // All four state strings must be read before refreshAssignedAndroidProfiles runs at the
        // end of this method, because it concatenates them into the row states; called earlier
        // they would add the text "null".
        androidProfileStateApplying = facesContextService.getLocalizedMessage("config_android_profile_state_applying");
        androidProfileStateUpdate = facesContextService.getLocalizedMessage("config_android_profile_state_update");
        androidProfileStateRemove = facesContextService.getLocalizedMessage("config_android_profile_state_remove");

        // BooleanParser decides which property texts count as true; a missing property gives false
        // here.
        smSecEnrolled = BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"));
        lastSmSecSyncDate = parseDateOutOfPropertyValue("smsec_app.last_sync");

        // Both flags are recomputed on every initialization; only the three detail fields below
        // depend on availability.
        knoxAvailable = DeviceUtils.isKnoxAvailable(device);
        knoxContainerAvailable = DeviceUtils.isKnoxContainerAvailable(device);
        // When not available, version, container state and license state are left untouched rather
        // than cleared.
        if (knoxAvailable) {
            knoxVersion = DeviceUtils.parseKnoxVersion(device.getPropertyValue("knox_version"));
            knoxContainerState = getKnoxContainerState(device.getPropertyValue("knox_container_state"));
            knoxLicenseState = getKnoxLicenseState(device.getPropertyValue("knox_license_state"));
        }

        String safeVersionPropValue = device.getPropertyValue("safe_version");
        // The null check keeps safeVersion null for devices without the property instead of
        // passing null to the parser.
        safeVersion = safeVersionPropValue == null ? null : DeviceUtils.parseSafeVersion(safeVersionPropValue);

        lgGateVersion = device.getPropertyValue("lg_mdm_version");

        sonyApiVersion = device.getPropertyValue("sony_mdm_version");

        // The assigned-profile refresh does not catch exceptions, so a failure there skips the
        // four app-list loads; each app-list load catches its own failure, so one bad list does
        // not stop the next.
        refreshAssignedAndroidProfiles();
        refreshInstalledAndroidApps();
        refreshInstalledAndroidSystemApps();
        refreshInstalledContainerAndroidApps();
        refreshInstalledContainerSystemAndroidApps();
    }

    @Override
    protected void refreshPhoneNumberToShow() {
        // The stored phone number wins; the "phone_number" property is used only when the stored
        // value is null or empty. Example: stored "" and property "12345" show "12345"; stored
        // null and property null keep null.
        phoneNumberToShow = device.getPhonenumber();
        String phoneNumberPropValue = device.getPropertyValue("phone_number");
        if (phoneNumberToShow == null || phoneNumberToShow.isEmpty()) {
            if (phoneNumberPropValue != null && !phoneNumberPropValue.isEmpty()) {
                phoneNumberToShow = phoneNumberPropValue;
            }
        }
    }

    @Override
    protected RequestUrlBuilder getPlatformSpecificUrlBuilder() {
        // Base page URL; callers add the id, the optional tab and faces-redirect parameters before
        // building it.
        return new RequestUrlBuilder("/content/devices/showDevice/androidDevice.xhtml");
    }

    @Override
    protected void calculateActiveTabIndex(String requestTab) {
        // A null or unknown tab name matches no branch and leaves activeDeviceTabIndex at its
        // earlier value.
        if ("compliance".equals(requestTab)) {
            activeDeviceTabIndex = calculateTheTabindexOfComplianceTab();
        } else if ("task".equals(requestTab)) {
            activeDeviceTabIndex = calculateTheTabindexOfTaskTab();
        } else if ("androidPolicies".equals(requestTab)) {
            activeDeviceTabIndex = calculateTheTabindexOfAndroidPoliciesTab();
        }
    }

    /**
     * Starts at 1 and adds one for each tab the page shows before the task tab under the given
     * rights, license and device data; the app-right conditions appear twice, so they add two
     * each. Example: profiles right on a managed device, policies right with advanced license,
     * extended details on without the internal right, no violations, apps right without a
     * container, a scan result with license and no certificates give 1+1+1+1+2+1 = 7.
     */
    protected Integer calculateTheTabindexOfTaskTab() {
        Integer tabIndexTasksTab = 1;

        if (deviceSecurityContext.hasShowAndroidProfilesRight() && isDeviceManaged()) {
            tabIndexTasksTab++;
        }
        if (deviceSecurityContext.hasShowAndroidPoliciesRight() && isDeviceManaged() && customer.getAdvancedLicense()) {
            tabIndexTasksTab++;
        }
        if (userBean.isExtendedDeviceDetailsActive()) {
            tabIndexTasksTab++;
        }
        if (deviceSecurityContext.hasInternalPropertiesShowRight()
            && userBean.isExtendedDeviceDetailsActive()) {
            tabIndexTasksTab++;
        }
        // A null or empty violation list adds nothing.
        if (device.getComplianceViolations() != null && device.getComplianceViolations().size() > 0) {
            tabIndexTasksTab++;
        }
        if (deviceSecurityContext.hasAppsShowRight() && isDeviceManaged()) {
            tabIndexTasksTab++;
        }
        if (deviceSecurityContext.hasAppsShowRight() && isDeviceManaged()) {
            tabIndexTasksTab++;
        }
        if (deviceSecurityContext.hasAppsShowRight() && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable()) {
            tabIndexTasksTab++;
        }
        if (deviceSecurityContext.hasAppsShowRight() && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable()) {
            tabIndexTasksTab++;
        }
        // The scan result alone is not enough; the session customer's advanced license is also
        // required.
        if (device.getScanResult() != null && sessionInfo.getCurrentCustomer().getAdvancedLicense()) {
            tabIndexTasksTab++;
        }
        // A null or empty certificate list adds nothing.
        if (device.getInstalledCertificates() != null && device.getInstalledCertificates().size() > 0) {
            tabIndexTasksTab++;
        }
        return tabIndexTasksTab;
    }

    /**
     * Counts the tabs shown before the compliance tab. When extended details are active, one tab
     * comes before it, plus a second one if the user also has the internal properties right.
     * Example: with the profiles right on a managed device, extended details active and the
     * internal properties right, the index is 1 + 1 + 2 = 4.
     */
    protected Integer calculateTheTabindexOfComplianceTab() {
        int tabIndexComlianceTab = 1;

        // Checks the same rights in the same order as the first four steps of
        // calculateTheTabindexOfTaskTab, so a change to the page's tab order must be made in both
        // methods.
        if (deviceSecurityContext.hasShowAndroidProfilesRight() && isDeviceManaged()) {
            tabIndexComlianceTab++;
        }
        if (deviceSecurityContext.hasShowAndroidPoliciesRight() && isDeviceManaged() && sessionInfo.getCurrentCustomer().getAdvancedLicense()) {
            tabIndexComlianceTab++;
        }
        if (userBean.isExtendedDeviceDetailsActive()) {
            tabIndexComlianceTab++;
        }
        if (deviceSecurityContext.hasInternalPropertiesShowRight()
            && userBean.isExtendedDeviceDetailsActive()) {
            tabIndexComlianceTab++;
        }
        return tabIndexComlianceTab;
    }

    /**
     * Starts at 0, not 1: it returns 1 when the user has the show-policies right on a managed
     * device, and 0 otherwise.
     */
    protected Integer calculateTheTabindexOfAndroidPoliciesTab() {
        Integer tabIndexPoliciesTab = 0;

        if (deviceSecurityContext.hasShowAndroidPoliciesRight() && isDeviceManaged()) {
            tabIndexPoliciesTab++;
        }
        return tabIndexPoliciesTab;
    }

    /**
     * Rebuilds both policy lists from the device's assigned objects. Only Android profiles are
     * considered. If the device has no assigned objects or is not an Android device (the older
     * entities map no other platform's policies), the method returns before the lists are
     * replaced, so they keep their earlier value, which is null on the first call.
     */
    protected void refreshAssignedAndroidProfiles() {
        if (device.getAssignedObjects() == null || !device.getOs().isAndroidPlatform()) {
            return;
        }
        assignedAndroidSmSecPolicies = new ArrayList<>();
        assignedAndroidDalvavioContainerPolicies = new ArrayList<>();
        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            // Assignments of any other managed object type are skipped and produce no row.
            if (!ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType())) {
                continue;
            }
            // A null assigned object is shown through its active entries alone: each entry with a
            // non-null active version becomes one row with the removal state, and entries without
            // an active version are ignored.
            if (assignedObject.getAssigned() == null) {
                for (Map.Entry<String, ActiveAssignedObject> entry : assignedObject.getActiveAssignedObjects().entrySet()) {
                    if (entry.getValue() != null && entry.getValue().getActive() != null) {
                        AssignedProfileContainer container = new AssignedProfileContainer();

                        // set state string
                        ActiveAssignedComponentTypeToString tmp = new ActiveAssignedComponentTypeToString();
                        // The prefix comes from converting the map key, so it names the component
                        // the entry belongs to; the converter is used outside any JSF component,
                        // hence the null context and component.
                        String statePrefix = tmp.getAsString(null, null, entry.getKey()) + ": ";

                        container.setName(entry.getValue().getActive().getName());
                        container.setDescription(entry.getValue().getActive().getDescription());
                        container.setVersion(entry.getValue().getActive().getVersion());

                        container.setState(statePrefix + androidProfileStateRemove);
                        // set error
                        ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();
                        // Rows whose error is NO_ERROR get a null error so that no error text
                        // appears; any other value is converted to its display text.
                        if (!ActiveAssignedObjectError.NO_ERROR.equals(entry.getValue().getError())) {
                            container.setError(converter.getAsString(null, null, entry.getValue().getError()));
                        } else {
                            container.setError(null);
                        }
                        // Routing by key: only "smsec config profile" goes to the smsec list;
                        // every other key, including the sse and ssw keys, lands in the container
                        // list.
                        if ("smsec config profile".equals(entry.getKey())) {
                            assignedAndroidSmSecPolicies.add(container);
                        } else {
                            assignedAndroidDalvavioContainerPolicies.add(container);
                        }
                    }
                }
                // Skips the cast below, which would fail on a null assigned object.
                continue;
            }
            // The cast relies on every androidProfile assignment carrying an AndroidProfile
            // instance.
            AndroidProfile androidProfile = (AndroidProfile) assignedObject.getAssigned();
            // SmSec policy
            if (ManagedObjectUtils.containsSmsecConfiguration(androidProfile)) {
                // Null when the device has not reported this component as active; that case gives
                // the applying state and no error.
                ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("smsec config profile");
                AssignedProfileContainer container = new AssignedProfileContainer();
                String statePrefix = facesContextService.getLocalizedMessage("general_smsec") + ": ";
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());
                // State precedence: app not enrolled first, then checksum comparison against the
                // active version, then applying. Example: enrolled, assigned checksum "b2" and
                // active checksum "a1" give prefix plus the update text; equal checksums give the
                // applied text.
                if (!DeviceUtils.isSmsecAppEnrolled(device)) {
                    container.setState(statePrefix + profileStateAppNotManaged);
                } else if (activeAssignedObject != null && activeAssignedObject.getActive() != null) {
                    // Compared with equals on the assigned profile's checksum, which therefore has
                    // to be non-null here.
                    if (!androidProfile.getChecksum().equals(activeAssignedObject.getActive().getChecksum())) {
                        container.setState(statePrefix + androidProfileStateUpdate);
                    } else {
                        container.setState(statePrefix + androidProfileStateApplied);
                    }
                } else {
                    container.setState(statePrefix + androidProfileStateApplying);
                }
                // set error
                ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();
                // A null active object or a NO_ERROR value both leave the row without an error.
                if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError())) {
                    container.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                } else {
                    container.setError(null);
                }
                assignedAndroidSmSecPolicies.add(container);
            }
            // SSE policy
            if (ManagedObjectUtils.containsDalvavioContainerSseConfig(androidProfile)) {
                ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("sse config profile");
                AssignedProfileContainer container = new AssignedProfileContainer();
                String statePrefix = facesContextService.getLocalizedMessage("general_sse") + ": ";
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());
                if (!DeviceUtils.isSseAppEnrolled(device)) {
                    container.setState(statePrefix + profileStateAppNotManaged);
                } else if (activeAssignedObject != null && activeAssignedObject.getActive() != null) {
                    if (!androidProfile.getChecksum().equals(activeAssignedObject.getActive().getChecksum())) {
                        container.setState(statePrefix + androidProfileStateUpdate);
                    } else {
                        container.setState(statePrefix + androidProfileStateApplied);
                    }
                } else {
                    container.setState(statePrefix + androidProfileStateApplying);
                }
                // set error
                ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();
                if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError())) {
                    container.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                } else {
                    container.setError(null);
                }
                assignedAndroidDalvavioContainerPolicies.add(container);
            }

            // SSW policy
            if (ManagedObjectUtils.containsDalvavioContainerSswConfig(androidProfile)) {
                ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("ssw config profile");
                AssignedProfileContainer container = new AssignedProfileContainer();
                String statePrefix = facesContextService.getLocalizedMessage("general_sme") + ": ";
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());
                if (!DeviceUtils.isSswAppEnrolled(device)) {
                    container.setState(statePrefix + profileStateAppNotManaged);
                } else if (activeAssignedObject != null && activeAssignedObject.getActive() != null) {
                    if (!androidProfile.getChecksum().equals(activeAssignedObject.getActive().getChecksum())) {
                        container.setState(statePrefix + androidProfileStateUpdate);
                    } else {
                        container.setState(statePrefix + androidProfileStateApplied);
                    }
                } else {
                    container.setState(statePrefix + androidProfileStateApplying);
                }
                // set error
                ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();
                if (activeAssignedObject != null  && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError())) {
                    container.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                } else {
                    container.setError(null);
                }
                assignedAndroidDalvavioContainerPolicies.add(container);
            }
        }
    }

    /**
     * Builds the message key by lowercasing the raw value, e.g. "ACTIVE" looks up
     * "inv_devices_knox_container_state_active"; null or empty input returns "" without any
     * lookup.
     */
    protected String getKnoxContainerState(String knoxState) {
        String parsedKnoxContainerState = "";
        if (knoxState != null && !knoxState.isEmpty()) {
            String msgKey = "inv_devices_knox_container_state_" + knoxState.toLowerCase();
            parsedKnoxContainerState = facesContextService.getLocalizedMessage(msgKey);
        }
        return parsedKnoxContainerState;
    }

    /**
     * Same pattern as getKnoxContainerState with the license-state key prefix; null or empty input
     * returns "".
     */
    protected String getKnoxLicenseState(String knoxLicenseState) {
        String parsedKnoxLicenseState = "";
        if (knoxLicenseState != null && !knoxLicenseState.isEmpty()) {
            String msgKey = "inv_devices_knox_license_state_" + knoxLicenseState.toLowerCase();
            parsedKnoxLicenseState = facesContextService.getLocalizedMessage(msgKey);
        }
        return parsedKnoxLicenseState;
    }

    /**
     * Only SmSec and Dalvavio container policy types are accepted. Any other type is rejected as an
     * invalid request.
     */
    protected void loadAndroidPolicies(AndroidProfileType type) {
        if (!AndroidProfileType.SMSEC_CONFIGURATION.equals(type) && !AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(type)) {
            logger.warn("wrong android policy type");
            deviceSecurityContext.rejectRequest();
            return;
        }
        try {
            // Lists all profiles of the device's OS and keeps only those of the requested type;
            // the cast assumes the service returns AndroidProfile instances.
            List<ManagedObject> tmpProfiles = androidProfileService.listByOsId(device.getOs().getOsId());
            dialogSelectableItems = new ArrayList<>(tmpProfiles.size());
            for (ManagedObject mo : tmpProfiles) {
                AndroidProfile tmpProfile = (AndroidProfile) mo;
                if (type.equals(tmpProfile.getAndroidProfileType())) {
                    dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
                }
            }
            // With nothing to offer, only a warning is added and the dialog stays closed.
            if (dialogSelectableItems.isEmpty()) {
                facesContextService.addGlobalMessageToContext("general_no_policy_to_assign", FacesMessage.SEVERITY_WARN);
            } else {
                // Sorting comes before the preselection, so the default choice is the first item
                // in comparator order.
                Collections.sort(dialogSelectableItems, new SelectItemComparator());
                dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_policy_confirm");
                // The stored name matches one of the two public Confirmed methods below, which
                // both pass the same type on to assignPolicy.
                if (AndroidProfileType.SMSEC_CONFIGURATION.equals(type)) {
                    dialogConfirmMethod = "onAssignSmSecPolicyConfirmed";
                } else {
                    dialogConfirmMethod = "onAssignDalvavioContainerPolicyConfirmed";
                }
                dialogCloseMethod = "onCloseDialog";
                dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();
                showSelectObjectDialog = true;
            }
        } catch (Exception e) {
            facesContextService.displayErrorOccuredMessage();
            logger.error("could not load android policies", e);
        }
    }

    /**
     * Both policy types are gated by checkAssignDalvavioContainerPolicy. That check requires the
     * assign right, a managed device and the advanced license, and it refuses while editMode is
     * on.
     */
    protected String assignPolicy(AndroidProfileType type) {
        if (!checkAssignDalvavioContainerPolicy()) {
            logger.warn("user does not have permission to assign an ios dalvavio container policy");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        // Same type check as loadAndroidPolicies, repeated because the confirm step runs as a
        // separate request.
        if (!AndroidProfileType.SMSEC_CONFIGURATION.equals(type) && !AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(type)) {
            logger.warn("wrong android policy type");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        try {
            // dialogSelectedItem holds the id chosen in the dialog; a non-numeric value makes
            // Long.valueOf throw NumberFormatException, which the catch below does not handle, so
            // it propagates after the finally block closes the dialog.
            Long selectedId = Long.valueOf(dialogSelectedItem);
            List<Long> ids = new ArrayList<>();
            ids.add(device.getDeviceId());
            // A list with the single device id is passed, together with whether the device is
            // managed.
            deviceService.assignAndroidProfileForDevices(ids, selectedId, type, isDeviceManaged());
        } catch (PersistenceOperationException e) {
            logger.error("could not assign policy with id" + dialogSelectedItem + " for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            // Closes the dialog on success and on the persistence failure alike.
            onCloseDialog();
        }
        // page refresh
        RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
        rub.addParameter("tab", "androidPolicies");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    /**
     * The four refresh methods differ only in the status string and the target field; on failure
     * the field keeps its earlier list and a generic error is shown.
     */
    protected void refreshInstalledAndroidApps() {
        logger.debug("refreshInstalledAndroidApps()");
        try {
            installedAppsByUser = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(), "installed");
        } catch (Exception ofe) {
            logger.error("could not get list of installed apps for device " + device, ofe);
            facesContextService.displayErrorOccuredMessage();
        }
    }

    protected void refreshInstalledContainerAndroidApps() {
        logger.debug("refreshInstalledContainerAndroidApps()");
        try {
            installedContainerApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(), "container");
        } catch (Exception ofe) {
            logger.error("could not get list of container apps for device " + device, ofe);
            facesContextService.displayErrorOccuredMessage();
        }
    }

    protected void refreshInstalledContainerSystemAndroidApps() {
        logger.debug("refreshInstalledContainerSystemAndroidApps()");
        try {
            installedContainerSystemApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(), "containerNonRemovable");
        } catch (Exception ofe) {
            logger.error("could not get list of container system apps for device " + device, ofe);
            facesContextService.displayErrorOccuredMessage();
        }
    }

    protected void refreshInstalledAndroidSystemApps() {
        logger.debug("refreshInstalledAndroidSystemApps()");
        try {
            installedSystemApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(), "system");
        } catch (Exception ofe) {
            logger.error("could not get list of system apps for device " + device, ofe);
            facesContextService.displayErrorOccuredMessage();
        }
    }

    /**
     * True when the "AndroidAppContainerOnlyInstall" property parses as true; onInstallApp uses it
     * to split the app catalog into container and regular offers.
     */
    protected static boolean isContainerOnlyApp(ManagedObject mo) {
        return BooleanParser.isValueTrue(mo.getPropertyValue("AndroidAppContainerOnlyInstall"));
    }

    @Override
    public boolean hasSswFeature() {
        // Depends only on the session customer's advanced license, not on any right or device
        // state.
        return sessionInfo.getCurrentCustomer().getAdvancedLicense();
    }

    public boolean checkAssignDalvavioContainerPolicy() {
        // assignPolicy uses this check for both policy types, so removing the license or assign
        // right, or entering editMode, blocks smsec policies as well.
        return deviceSecurityContext.hasAssignAndroidPoliciesRight() && isDeviceManaged() && sessionInfo.getCurrentCustomer().getAdvancedLicense() && !editMode;
    }

    public boolean checkAndroidContainerAppsTab() {
        // Both container app tabs share this test: the apps right, a managed device and both
        // availability flags.
        return deviceSecurityContext.hasAppsShowRight() && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable();
    }

    public boolean checkAndroidContainerSystemAppsTab() {
        // Kept as its own method so the system-app tab can be given other conditions without
        // touching the other tab.
        return checkAndroidContainerAppsTab();
    }

    public boolean checkResetActiveSyncId() {
        // Requires a non-blank sync id property, so once onResetActiveSyncIdConfirmed stores ""
        // this check turns false.
        return deviceSecurityContext.hasResetActiveSyncIdRight() && isDeviceManaged() && StringUtils.isNotBlank(device.getPropertyValue("ActiveSync ID")) && !editMode;
    }

    public boolean checkAndroidPoliciesTab() {
        // Computes (has assignments OR managed) AND advanced license AND show-policies right.
        // Example: no assignments on a managed device with license and right gives true; without
        // the license it is false whatever else holds.
        boolean assignedObjectTabAvailable = (device.getAssignedObjects() != null && !device.getAssignedObjects().isEmpty());

        assignedObjectTabAvailable |= isDeviceManaged();
        assignedObjectTabAvailable &= sessionInfo.getCurrentCustomer().getAdvancedLicense();
        assignedObjectTabAvailable &= deviceSecurityContext.hasShowAndroidPoliciesRight();
        return assignedObjectTabAvailable;
    }

    @Override
    public boolean checkRemoveLockCode() {
        return deviceSecurityContext.hasLockRight() && DeviceUtils.isResetCurrentLockCodeAvailable(device);
    }

    /**
     * Returns true only with the decommission right plus either enrollment or an smsec trace in
     * the assignments: an unassigned object with an active "smsec config profile" entry, or an
     * assigned profile containing an smsec configuration.
     */
    public boolean checkDecommissionSMSec() {
        boolean enrolledOrPolicyAssigned = false;
        // minimum one of these two conditions must be true
        if (!DeviceUtils.isSmsecAppEnrolled(device) && device.getAssignedObjects() != null) {
            // device is not enrolled, look for an assigned policy
            for (AssignedObject assignedObject : device.getAssignedObjects()) {
                if (assignedObject.getAssigned() == null
                        && assignedObject.getActiveAssignedObjects() != null
                        && assignedObject.getActiveAssignedObjects().get("smsec config profile") != null) {
                    enrolledOrPolicyAssigned = true;
                    // The first matching assignment settles the answer; later ones are not
                    // inspected.
                    break;
                } else if (assignedObject.getAssigned() != null
                        && ManagedObjectUtils.containsSmsecConfiguration(assignedObject.getAssigned())) {
                    enrolledOrPolicyAssigned = true;
                    break;
                }
            }
        } else if (DeviceUtils.isSmsecAppEnrolled(device)) {
            // device is enrolled
            enrolledOrPolicyAssigned = true;
        }

        return deviceSecurityContext.hasDecommissionSmsecRight() && enrolledOrPolicyAssigned;
    }

    public boolean checkTriggerSmsec() {
        // Reads the property directly rather than the smSecEnrolled field, so it reflects the
        // device object as it is now rather than at initialization.
        return deviceSecurityContext.hasSmsecScanNowRight() && BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"));
    }

    public boolean checkKnoxContainerAction() {
        // Shared by the container lock, unlock and reset-password actions, which recheck it on
        // confirm.
        return deviceSecurityContext.hasContainerActionsRight() && isKnoxAvailable() && isKnoxContainerAvailable();
    }

    public boolean checkKnoxContainerRemoveAllSettings() {
        // Needs only knoxAvailable, not knoxContainerAvailable, so it can be offered when no
        // container is present.
        return deviceSecurityContext.hasContainerActionsRight() && isKnoxAvailable();
    }

    @Override
    public boolean checkDeleteInstalledProfile(InstalledProfile installedProfile) {
        // Decided by the uninstall right alone.
        return deviceSecurityContext.hasAndroidProfileUninstallRight();
    }

    /**
     * Offers only DEVICE_CONFIGURATION profiles; the policy types go through loadAndroidPolicies.
     * No right is checked while opening; onInstallProfileConfirmed checks the transfer right.
     */
    public void onInstallProfile() {
        logger.debug("onInstallProfile()");
        try {
            List<ManagedObject> tmpProfiles = androidProfileService.listByOsId(device.getOs().getOsId());
            dialogSelectableItems = new ArrayList<>(tmpProfiles.size());
            for (ManagedObject mo : tmpProfiles) {
                AndroidProfile tmpProfile = (AndroidProfile) mo;
                if (AndroidProfileType.DEVICE_CONFIGURATION.equals(tmpProfile.getAndroidProfileType())) {
                    dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
                }
            }
            if (dialogSelectableItems.isEmpty()) {
                facesContextService.addGlobalMessageToContext("general_no_profile_to_install", FacesMessage.SEVERITY_WARN);
            } else {
                Collections.sort(dialogSelectableItems, new SelectItemComparator());
                dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_profile_confirm");
                dialogConfirmMethod = "onInstallProfileConfirmed";
                dialogCloseMethod = "onCloseDialog";
                dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();
                showSelectObjectDialog = true;
            }
        } catch (Exception e) {
            facesContextService.displayErrorOccuredMessage();
            logger.error("could not load android profiles", e);
        }
    }

    public String onInstallProfileConfirmed() {
        logger.debug("onInstallProfileConfirmed()");
        // The transfer right is checked only here at confirmation, before any parsing of the
        // selected id.
        if (!deviceSecurityContext.hasAndroidProfileTransferRight()) {
            logger.warn("user does not have permission to install an android profile");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        try {
            Long selectedId = Long.valueOf(dialogSelectedItem);
            // The selected id goes straight to the service; a non-numeric value throws
            // NumberFormatException from Long.valueOf, which is not caught here.
            deviceService.installProfileForSingleDevice(device.getDeviceId(), selectedId);
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not start install profile with " + dialogSelectedItem + " for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        // The parent's requestTasksUrl gives the redirect after the task is created.
        return requestTasksUrl();
    }

    /**
     * Finds the installed profile with the given uuid, decrypts its payload with the customer key
     * and the configured init vector, parses it as an SMCProfile with Simple XML, wraps each
     * section and opens the details dialog. An unknown uuid ends the loop with no change; a null
     * uuid throws on equals.
     */
    public void onShowInstalledAndroidProfileDetails(String uuid) {
        logger.debug("onShowInstalledAndroidProfileDetails()");
        if (!deviceSecurityContext.hasShowAndroidProfilesRight()) {
            logger.warn("user does not have permission to show android profile details");
            deviceSecurityContext.rejectRequest();
            return;
        }
        // Iterates the device's installed profiles directly, so a null collection would throw
        // here.
        for (InstalledProfile profile : device.getInstalledProfiles()) {
            if (uuid.equals(profile.getUuid())) {
                byte[] aesKey = null;
                try {
                    // The key is generated for this call only and wiped in the finally block, so
                    // no key bytes stay in the view-scoped bean.
                    aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
                    Serializer serializer = new Persister();
                    tmpAndroidProfile = serializer.read(SMCProfile.class,
                            new ByteArrayInputStream(AES.decodeAndDecrypt(profile.getPayload(), aesKey, mdmSystemConfig.getAesInitVector())));
                    androidProfileSections = new ArrayList<>();
                    for (ProfileSection section : tmpAndroidProfile.getProfileSections()) {
                        androidProfileSections.add(new AndroidProfileSectionWithState(section));
                    }
                    // The flags change only after a successful parse; on failure the dialogs keep
                    // their earlier state and only an error is shown.
                    showAndroidInstalledProfileDetails = true;
                    showAndroidInstalledProfileSectionDetails = false;
                } catch (Exception e) {
                    logger.error("could not parse android smc profile", e);
                    facesContextService.displayErrorOccuredMessage();
                } finally {
                    if (aesKey != null) {
                        Arrays.fill(aesKey, (byte) 0);
                    }
                }
                // Returns after the first uuid match, so with duplicate uuids only the first
                // profile is shown.
                return;
            }
        }
    }

    public void onCloseAndroidInstalledProfileDialog() {
        logger.debug("onCancelAndroidInstalledProfileDialog()");
        // Clearing both flags hides the list and the single-section view together.
        showAndroidInstalledProfileDetails = false;
        showAndroidInstalledProfileSectionDetails = false;
    }

    /**
     * index must lie within androidProfileSections as built by the last details view; out of range
     * throws IndexOutOfBoundsException, and a null Integer throws on unboxing.
     */
    public void onShowAndroidProfileSection(Integer index) {
        logger.debug("onShowAndroidProfileSection()");
        if (!deviceSecurityContext.hasShowAndroidProfilesRight()) {
            logger.warn("user does not have permission to show android profile details");
            deviceSecurityContext.rejectRequest();
            return;
        }
        androidProfileSection = androidProfileSections.get(index);
        showAndroidInstalledProfileDetails = false;
        showAndroidInstalledProfileSectionDetails = true;
    }

    /**
     * Goes back to the list without parsing again, reusing androidProfileSections and
     * tmpAndroidProfile.
     */
    public void onBackAndroidInstalledProfileSection() {
        logger.debug("onBackAndroidInstalledProfileSection()");
        showAndroidInstalledProfileDetails = true;
        showAndroidInstalledProfileSectionDetails = false;
    }

    /**
     * No right is checked while opening; assignPolicy checks checkAssignDalvavioContainerPolicy on
     * confirm.
     */
    public void onAssignSmSecPolicy() {
        logger.debug("onAssignSmSecPolicy()");
        loadAndroidPolicies(AndroidProfileType.SMSEC_CONFIGURATION);
    }

    public String onAssignSmSecPolicyConfirmed() {
        logger.debug("onAssignSmSecPolicyConfirmed()");
        return assignPolicy(AndroidProfileType.SMSEC_CONFIGURATION);
    }

    /**
     * Same flow as onAssignSmSecPolicy, with the container configuration type.
     */
    public void onAssignDalvavioContainerPolicy() {
        logger.debug("onAssignDalvavioContainerPolicy()");
        loadAndroidPolicies(AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION);
    }

    public String onAssignDalvavioContainerPolicyConfirmed() {
        logger.debug("onAssignDalvavioContainerPolicyConfirmed()");
        return assignPolicy(AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION);
    }

    /**
     * containerApp true offers only container-only apps, false offers every other app, so each
     * catalog app lands in exactly one of the two dialogs.
     */
    public void onInstallApp(boolean containerApp) {
        logger.debug("onInstallApp()");
        try {
            // appService comes from the parent class; unlike the profile dialogs, no type filter
            // applies beyond the container-only flag.
            List<ManagedObject> tmpApps = appService.listByOsId(device.getOs().getOsId());
            dialogSelectableItems = new ArrayList<>(tmpApps.size());
            for (ManagedObject mo : tmpApps) {
                if (containerApp && isContainerOnlyApp(mo)) {
                    dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
                } else if (!containerApp && !isContainerOnlyApp(mo)) {
                    dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
                }
            }
            // With no apps, only a warning is added and the dialog is not opened.
            if (dialogSelectableItems.isEmpty()) {
                facesContextService.addGlobalMessageToContext("general_no_apps_found", FacesMessage.SEVERITY_WARN);
            } else {
                Collections.sort(dialogSelectableItems, new SelectItemComparator());
                dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_app_confirm");
                dialogConfirmMethod = "onInstallAppConfirmed";
                dialogCloseMethod = "onCloseDialog";
                dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();
                showSelectObjectDialog = true;
            }
        } catch (Exception e) {
            facesContextService.displayErrorOccuredMessage();
            logger.error("could not load android apps", e);
        }
    }

    @Override
    public void onRemoveLockCode() {
        logger.debug("onResetLockCode()");
        // Stays empty when no profile has a password policy section; the empty list is still
        // passed to the generator.
        List<ProfileSection> passwordPolicySections = new ArrayList<>();
        byte[] aesKey = null;
        try {
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
            for (InstalledProfile profile : device.getInstalledProfiles()) {
                Serializer serializer = new Persister();
                // Overwrites tmpAndroidProfile once per profile, which also changes what
                // getTmpAndroidProfile returns to the details view.
                tmpAndroidProfile = serializer.read(SMCProfile.class,
                        new ByteArrayInputStream(AES.decodeAndDecrypt(profile.getPayload(), aesKey, mdmSystemConfig.getAesInitVector())));
                for (ProfileSection section : tmpAndroidProfile.getProfileSections()) {
                    if ("passwordPolicy".equals(section.getType())) {
                        passwordPolicySections.add(section);
                    }
                }
            }
            removeLockCodeForAndroid = AndroidProfileUtils.generatePasswordFromPasswordPolicies(passwordPolicySections);
            showConfirmDialog = true;
            dialogConfirmMethod = "onRemoveLockCodeConfirmed";
            dialogCloseMethod = "onCloseDialog";
            dialogMessage = facesContextService.getLocalizedMessage("inv_devices_resetCurrentLockCode");
            dialogMessageParameter = removeLockCodeForAndroid;
        } catch (Exception e) {
            logger.error("could not parse android smc profil for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            // Cleared explicitly so a dialog flag set earlier in this view does not show a
            // half-built confirmation.
            showConfirmDialog = false;
        } finally {
            // Wipes the key whether the run succeeded or failed.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
            }
        }
    }

    @Override
    public String onRemoveLockCodeConfirmed() {
        logger.debug("onResetLockCodeConfirmed()");
        if (!checkRemoveLockCode()) {
            logger.warn("user does not have permission to reset lock code");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        try {
            deviceService.removeLockCodeNow(device.getDeviceId(), removeLockCodeForAndroid);
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not create remove lock code transisition for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        return requestTasksUrl();
    }

    public void onDecommissionSMSec() {
        logger.debug("onDecommissionSMSec()");
        // Only opens the confirmation; checkDecommissionSMSec is enforced in the Confirmed method.
        showConfirmDialog = true;
        dialogConfirmMethod = "onDecommissionSMSecConfirmed";
        dialogCloseMethod = "onCloseDialog";
        dialogMessage = facesContextService.getLocalizedMessage("inv_devices_decommissionDeviceSMSec_confirm");
    }

    /**
     * An enrolled device gets a decommission task; otherwise the smsec data are cleared on the
     * device object and saved at once, with an immediate-decommission message instead of a task.
     */
    public String onDecommissionSMSecConfirmed() {
        logger.debug("onDecommissionSMSecConfirmed()");
        if (!checkDecommissionSMSec()) {
            logger.warn("user does not have permission to decommission smsec");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        if (DeviceUtils.isSmsecAppEnrolled(device)) {
            try {
                deviceService.decommissionSMSecNow(device.getDeviceId());
                facesContextService.displayGeneralTaskCreatedMessage();
            } catch (PersistenceOperationException e) {
                logger.error("could not create decomission SMSec transisition for " + device, e);
                facesContextService.displayErrorOccuredMessage();
                return "";
            } finally {
                onCloseDialog();
            }
        } else {
            try {
                // Clears the smsec data on the in-memory device before saving, so the saved object
                // carries the reset.
                DeviceUtils.resetSMSecDeviceData(device, null);
                deviceService.save(device);
                facesContextService.addGlobalMessageToContext("inv_devices_smsec_decommissionedImmediately", FacesMessage.SEVERITY_INFO);
            } catch (ConcurrentModificationException cme) {
                logger.warn("could not save device \"" + device + "\"", cme);
                facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
            } catch (NoMoreDevicesAllowedException e) {
                logger.error("could not save " + device, e);
                facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (NonUniqueException nue) {
                facesContextService.displayErrorOccuredMessage();
                logger.info("could not save device", nue);
                return "";
            } catch (Exception ex) {
                logger.error("could not save " + device, ex);
                facesContextService.displayErrorOccuredMessage();
                return "";
            } finally {
                onCloseDialog();
            }
        }
        return requestTasksUrl();
    }

    public void onTriggerSmsecScan() {
        logger.debug("onTriggerSmsecScan()");
        // Only opens the confirmation; checkTriggerSmsec is enforced on confirm.
        showConfirmDialog = true;
        dialogConfirmMethod = "onTriggerSmsecScanConfirmed";
        dialogCloseMethod = "onCloseDialog";
        dialogMessage = facesContextService.getLocalizedMessage("inv_devices_triggerSMSecScanNow_confirm");
    }

    public String onTriggerSmsecScanConfirmed() {
        logger.debug("onTriggerSmsecScanConfirmed()");
        // Rechecked at confirmation, so an enrollment property that changed since the page loaded
        // is taken into account.
        if (!checkTriggerSmsec()) {
            logger.warn("user does not have permission to trigger smsec scan");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        try {
            deviceService.triggerSMSecScanNow(device.getDeviceId());
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not create trigger SMSec scan now transition for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        return requestTasksUrl();
    }

    public void onResetAppProtectionPassword() {
        logger.debug("onResetAppProtectionPassword()");
        // Only opens the confirmation; the managed state and right are checked on confirm.
        showConfirmDialog = true;
        dialogConfirmMethod = "onResetAppProtectionPasswordConfirmed";
        dialogCloseMethod = "onCloseDialog";
        this.dialogMessage = facesContextService.getLocalizedMessage("inv_devices_resetAndroidAppProtectionPasswordConfirm");
    }

    public String onResetAppProtectionPasswordConfirmed() {
        logger.debug("onResetAppProtectionPasswordConfirmed()");
        // Checks the managed state and the reset right directly instead of going through a check
        // method.
        if (!isDeviceManaged() || !deviceSecurityContext.hasResetAppProtectionPasswordRight()) {
            logger.warn("user does not have permission to reset app protection password");
            deviceSecurityContext.rejectRequest();
            return "";
        }

        try {
            deviceService.resetAppProtectionPasswordNow(device.getDeviceId());
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not reset app protection password for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }

        return requestTasksUrl();
    }

    public void onResetActiveSyncId() {
        logger.debug("onResetActiveSyncId()");
        // Only opens the confirmation; the managed state and right are checked on confirm.
        showConfirmDialog = true;
        dialogConfirmMethod = "onResetActiveSyncIdConfirmed";
        dialogCloseMethod = "onCloseDialog";
        this.dialogMessage = facesContextService.getLocalizedMessage("inv_devices_resetActiveSyncIdConfirm");
    }

    public String onResetActiveSyncIdConfirmed() {
        logger.debug("onResetActiveSyncIdConfirmed()");
        if (!isDeviceManaged() || !deviceSecurityContext.hasResetActiveSyncIdRight()) {
            logger.warn("user does not have permission to reset activesynid");
            deviceSecurityContext.rejectRequest();
            return "";
        }

        try {
            // Stores an empty custom property rather than removing it, which is enough to make
            // checkResetActiveSyncId false afterwards.
            device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
            deviceService.save(device);
            facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save device \"" + device + "\"", cme);
            facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (NoMoreDevicesAllowedException e) {
            logger.error("could not save " + device, e);
            facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (NonUniqueException nue) {
            facesContextService.displayErrorOccuredMessage();
            logger.info("could not save device", nue);
            return "";
        } catch (Exception ex) {
            logger.error("could not save " + device, ex);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        // Redirects to the device page without a tab parameter, unlike the task-creating actions,
        // which go to the tasks URL.
        RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public void onKnoxContainerLock() {
        logger.debug("onKnoxContainerLock()");
        // Only opens the confirmation; checkKnoxContainerAction is enforced on confirm.
        showConfirmDialog = true;
        dialogConfirmMethod = "onKnoxContainerLockConfirmed";
        dialogCloseMethod = "onCloseDialog";
        this.dialogMessage = facesContextService.getLocalizedMessage("inv_devices_container_lock_confirm");
    }

    public String onKnoxContainerLockConfirmed() {
        logger.debug("onKnoxContainerLockConfirmed()");
        // Rights and both availability flags are rechecked, because the confirm request can arrive
        // without the open step.
        if (!checkKnoxContainerAction()) {
            logger.warn("user does not have permission to lock knox container");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        try {
            deviceService.containerLockNowForDevice(device.getDeviceId());
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not lock container for device with id: " + device.getDeviceId(), e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        return requestTasksUrl();
    }

    public void onKnoxContainerUnlock() {
        logger.debug("onKnoxContainerUnlock()");
        // Only opens the confirmation; checkKnoxContainerAction is enforced on confirm.
        showConfirmDialog = true;
        dialogConfirmMethod = "onKnoxContainerUnlockConfirmed";
        dialogCloseMethod = "onCloseDialog";
        this.dialogMessage = facesContextService.getLocalizedMessage("inv_devices_container_unlock_confirm");
    }

    public String onKnoxContainerUnlockConfirmed() {
        logger.debug("onKnoxContainerUnlockConfirmed()");
        // Same gate as the lock action, rechecked at confirmation.
        if (!checkKnoxContainerAction()) {
            logger.warn("user does not have permission to unlock knox container");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        try {
            deviceService.containerUnlockNowForDevice(device.getDeviceId());
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not unlock container for device with id: " + device.getDeviceId(), e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        return requestTasksUrl();
    }

    public void onKnoxContainerResetPassword() {
        logger.debug("onKnoxContainerResetPassword()");
        // Only opens the confirmation; checkKnoxContainerAction is enforced on confirm.
        showConfirmDialog = true;
        dialogConfirmMethod = "onKnoxContainerResetPasswordConfirmed";
        dialogCloseMethod = "onCloseDialog";
        this.dialogMessage = facesContextService.getLocalizedMessage("inv_devices_container_reset_password_confirm");
    }

    public String onKnoxContainerResetPasswordConfirmed() {
        logger.debug("onKnoxContainerResetPasswordConfirmed()");
        // Same gate as the lock action, rechecked at confirmation.
        if (!checkKnoxContainerAction()) {
            logger.warn("user does not have permission to reset knox container password");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        try {
            deviceService.containerResetPasswordNowForDevice(device.getDeviceId());
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not reset knox container password for device with id: " + device.getDeviceId(), e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        return requestTasksUrl();
    }

    public void onKnoxContainerRemoveAllSettings() {
        logger.debug("onKnoxContainerRemoveAllSettings()");
        // Only opens the confirmation; the weaker remove-all check is enforced on confirm.
        showConfirmDialog = true;
        dialogConfirmMethod = "onKnoxContainerRemoveAllSettingsConfirmed";
        dialogCloseMethod = "onCloseDialog";
        this.dialogMessage = facesContextService.getLocalizedMessage("inv_devices_container_remove_all_settings_confirm");
    }

    public String onKnoxContainerRemoveAllSettingsConfirmed() {
        logger.debug("onKnoxContainerRemoveAllSettingsConfirmed()");
        // Uses checkKnoxContainerRemoveAllSettings, which does not require an available container.
        if (!checkKnoxContainerRemoveAllSettings()) {
            logger.warn("user does not have permission to remove all knox container settings");
            deviceSecurityContext.rejectRequest();
            return "";
        }
        try {
            deviceService.containerRemoveAllSettingsNowForDevice(device.getDeviceId());
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not remove all knox container settings for device with id: " + device.getDeviceId(), e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        return requestTasksUrl();
    }

    public boolean isSmSecEnrolled() {
        // Value computed at initialization, not read live from the device properties.
        return smSecEnrolled;
    }

    public Date getLastSmSecSyncDate() {
        return lastSmSecSyncDate;
    }

    public void setLastSmSecSyncDate(Date lastSmSecSyncDate) {
        this.lastSmSecSyncDate = lastSmSecSyncDate;
    }

    public String getKnoxVersion() {
        return knoxVersion;
    }

    public boolean isKnoxAvailable() {
        // Value computed at initialization; the version, container state and license state fields
        // are filled only when it is true.
        return knoxAvailable;
    }

    public String getKnoxContainerState() {
        // Empty string when the state property was missing, null when the feature was unavailable
        // on the first initialization.
        return knoxContainerState;
    }

    public String getKnoxLicenseState() {
        return knoxLicenseState;
    }

    public String getSafeVersion() {
        return safeVersion;
    }

    public String getLgGateVersion() {
        return lgGateVersion;
    }

    public String getSonyApiVersion() {
        return sonyApiVersion;
    }

    public List<InstalledProfile> getFilteredInstalledAndroidProfiles() {
        return filteredInstalledAndroidProfiles;
    }

    public void setFilteredInstalledAndroidProfiles(List<InstalledProfile> filteredInstalledAndroidProfiles) {
        this.filteredInstalledAndroidProfiles = filteredInstalledAndroidProfiles;
    }

    public boolean isShowAndroidInstalledProfileDetails() {
        return showAndroidInstalledProfileDetails;
    }

    public boolean isShowAndroidInstalledProfileSectionDetails() {
        return showAndroidInstalledProfileSectionDetails;
    }

    public List<AndroidProfileSectionWithState> getAndroidProfileSections() {
        // Null until the first details view; rebuilt on each later one.
        return androidProfileSections;
    }

    public AndroidProfileSectionWithState getAndroidProfileSection() {
        return androidProfileSection;
    }

    public SMCProfile getTmpAndroidProfile() {
        // May hold the last profile parsed by onRemoveLockCode rather than the one shown in the
        // details dialog.
        return tmpAndroidProfile;
    }

    public boolean isKnoxContainerAvailable() {
        return knoxContainerAvailable;
    }

    public void setKnoxContainerAvailable(boolean knoxContainerAvailable) {
        // A value set here is replaced by the next initialization, which recomputes the flag from
        // the device.
        this.knoxContainerAvailable = knoxContainerAvailable;
    }

    public List<AssignedProfileContainer> getAssignedAndroidSmSecPolicies() {
        // May be null: refreshAssignedAndroidProfiles returns early without building the list when
        // the device has no assignments.
        return assignedAndroidSmSecPolicies;
    }

    public void setAssignedAndroidSmSecPolicies(List<AssignedProfileContainer> assignedAndroidSmSecPolicies) {
        this.assignedAndroidSmSecPolicies = assignedAndroidSmSecPolicies;
    }

    public List<AssignedProfileContainer> getAssignedAndroidDalvavioContainerPolicies() {
        // May be null for the same reason as the smsec list.
        return assignedAndroidDalvavioContainerPolicies;
    }

    public void setAssignedAndroidDalvavioContainerPolicies(List<AssignedProfileContainer> assignedAndroidDalvavioContainerPolicies) {
        this.assignedAndroidDalvavioContainerPolicies = assignedAndroidDalvavioContainerPolicies;
    }

    public List<ScanDetail> getFilteredScanResult() {
        return filteredScanResult;
    }

    public void setFilteredScanResult(List<ScanDetail> filteredScanResult) {
        this.filteredScanResult = filteredScanResult;
    }

    public List<InstalledApp> getInstalledAppsByUser() {
        return installedAppsByUser;
    }

    public void setInstalledAppsByUser(List<InstalledApp> installedAppsByUser) {
        this.installedAppsByUser = installedAppsByUser;
    }

    public List<InstalledApp> getFilteredInstalledAppsByUser() {
        return filteredInstalledAppsByUser;
    }

    public void setFilteredInstalledAppsByUser(List<InstalledApp> filteredInstalledAppsByUser) {
        this.filteredInstalledAppsByUser = filteredInstalledAppsByUser;
    }

    /**
     * Get List for Data Table with all installed System Apps
     *
     * @return List with System Apps
     */
    public List<InstalledApp> getInstalledSystemApps() {
        return installedSystemApps;
    }

    /**
     * Set List for Data Table with all installed System Apps
     *
     * @param installedSystemApps
     */
    public void setInstalledSystemApps(List<InstalledApp> installedSystemApps) {
        this.installedSystemApps = installedSystemApps;
    }

    /**
     * Get The filtered values from the List with System Apps
     *
     * @return List with filtered values
     */
    public List<InstalledApp> getFilteredInstalledSystemApps() {
        return filteredInstalledSystemApps;
    }

    /**
     * Set the filtered values from the List from System Apps
     *
     * @param filteredInstalledSystemApps
     */
    public void setFilteredInstalledSystemApps(List<InstalledApp> filteredInstalledSystemApps) {
        this.filteredInstalledSystemApps = filteredInstalledSystemApps;
    }

    public List<InstalledApp> getInstalledContainerApps() {
        // Null until refreshInstalledContainerAndroidApps succeeds once.
        return installedContainerApps;
    }

    public void setInstalledContainerApps(List<InstalledApp> installedContainerApps) {
        this.installedContainerApps = installedContainerApps;
    }

    public List<InstalledApp> getFilteredInstalledContainerApps() {
        return filteredInstalledContainerApps;
    }

    public void setFilteredInstalledContainerApps(List<InstalledApp> filteredInstalledContainerApps) {
        this.filteredInstalledContainerApps = filteredInstalledContainerApps;
    }

    public List<InstalledApp> getInstalledContainerSystemApps() {
        // Null until refreshInstalledContainerSystemAndroidApps succeeds once.
        return installedContainerSystemApps;
    }

    public void setInstalledContainerSystemApps(List<InstalledApp> installedContainerSystemApps) {
        this.installedContainerSystemApps = installedContainerSystemApps;
    }

    public List<InstalledApp> getFilteredInstalledContainerSystemApps() {
        return filteredInstalledContainerSystemApps;
    }

    public void setFilteredInstalledContainerSystemApps(List<InstalledApp> filteredInstalledContainerSystemApps) {
        this.filteredInstalledContainerSystemApps = filteredInstalledContainerSystemApps;
    }

    public boolean isShowAndroidInstalledProfile() {
        // Only exposed through this getter and its setter; no logic in this class depends on it.
        return showAndroidInstalledProfile;
    }

    public void setShowAndroidInstalledProfile(boolean showAndroidInstalledProfile) {
        this.showAndroidInstalledProfile = showAndroidInstalledProfile;
    }
}
