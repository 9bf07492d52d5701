package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedComponentTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedObjectErrorToString;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupServiceQualifier;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import org.jboss.logging.Logger;

/**
 * View-scoped JSF bean for one device page. It lives as long as the view and is Serializable
 * because view-scoped beans can be stored with the view state. The profile lists it builds are
 * exposed as display rows of name, description, version, state text and error text.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {

    /**
     * Folgende ManagedObjects/Profile (die ein checksum-Attribut haben)
     * koennen ueber die AssignedObjects referenziert werden
     * - AndroidProfile
     * - IosProfile
     * Diese wollen wir uns auf die Geraete-Seite holen, um den Status anzuzeigen
     */
    private String profileStateAppNotManaged = Utilities.getLocalizedMessage(
            "config_profile_state_appNotManaged");
    /**
     * Every state text is looked up once, when the bean is created. A locale change during the
     * same view does not update them. The refresh methods append these texts after a "label: "
     * prefix.
     */
    private String androidProfileStateApplied = Utilities.getLocalizedMessage(
            "config_android_profile_state_applied");
    private String androidProfileStateApplying = Utilities.getLocalizedMessage(
            "config_android_profile_state_applying");
    private String androidProfileStateUpdate = Utilities.getLocalizedMessage(
            "config_android_profile_state_update");
    private String androidProfileStateRemove = Utilities.getLocalizedMessage(
            "config_android_profile_state_remove");
    private String iosProfileStateApplied = Utilities.getLocalizedMessage(
            "config_appleiphone_profile_state_applied");
    private String iosProfileStateApplying = Utilities.getLocalizedMessage(
            "config_appleiphone_profile_state_applying");
    private String iosProfileStateUpdate = Utilities.getLocalizedMessage(
            "config_appleiphone_profile_state_update");
    private String iosProfileStateRemove = Utilities.getLocalizedMessage(
            "config_appleiphone_profile_state_remove");

    @Inject
    private Logger logger;

    @Inject
    @DeviceServiceQualifier
    private DeviceService deviceService;

    @Inject
    @DeviceGroupServiceQualifier
    private DeviceGroupService deviceGroupService;

    private Device device;

    private Long tmpDeviceGroupId;

    private List<SelectItem> deviceOwnerItems;

    private List<SelectItem> deviceGroupItems;

    private List<InstalledApp> installedAppsByUser;

    private List<InstalledApp> installedContainerApps;

    private List<InstalledApp> installedSystemApps;

    private List<InstalledApp> installedContainerSystemApps;

    private List<AssignedProfileContainer> assignedAndroidSmSecProfiles;

    private List<AssignedProfileContainer> assignedAndroidDalvavioContainerProfiles;

    private List<AssignedProfileContainer> assignedIosDalvavioContainerProfiles;

    /**
     * Rebuilds the SmSec list and the container list for Android profiles. If the device has no
     * assigned objects, it returns before the lists are replaced, so they keep their previous
     * contents, or stay null if never built. Otherwise both lists are recreated on each call, so
     * repeated calls never duplicate rows.
     */
    protected void refreshAssignedAndroidProfiles ()
    {
        if (device.getAssignedObjects() == null)
        {
            return;
        }

        assignedAndroidSmSecProfiles = new ArrayList<AssignedProfileContainer>();
        assignedAndroidDalvavioContainerProfiles = new ArrayList<AssignedProfileContainer>();

        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            // Only androidProfile entries are handled here; iOS entries are handled by
            // refreshAssignedIosProfiles.
            if (!ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType()))
            {
                continue;
            }

            // Profil ist nicht mehr zugeordnet
            if (assignedObject.getAssigned() == null)
            {
                // With nothing assigned, each entry the device still reports becomes a row in the
                // "remove" state. Entries with a null value or a null active object are skipped.
                // The active map is dereferenced without a null check, so it must be non-null.
                for (Map.Entry<String, ActiveAssignedObject> entry : assignedObject.getActiveAssignedObjects().entrySet())
                {
                    if (entry.getValue() != null && entry.getValue().getActive() != null)
                    {
                        AssignedProfileContainer c = new AssignedProfileContainer();
                        ActiveAssignedComponentTypeToString tmp = new ActiveAssignedComponentTypeToString();
                        // In this branch the prefix comes from converting the map key, not from a
                        // general_* message. For example, key "smsec config profile" gives
                        // "<converted label>: " followed by the remove text.
                        String tmpState = tmp.getAsString(null, null, entry.getKey()) + ": ";

                        c.setName(entry.getValue().getActive().getName());
                        c.setDescription(entry.getValue().getActive().getDescription());
                        c.setVersion(entry.getValue().getActive().getVersion());
                        c.setState(tmpState + androidProfileStateRemove);

                        // enum ActiveAssignedObjectError ---> String konversieren
                        ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                        // Anything other than NO_ERROR, including a null error, is passed through
                        // the converter. Only NO_ERROR clears the error column.
                        if (!ActiveAssignedObjectError.NO_ERROR.equals(entry.getValue().getError()))
                        {
                            c.setError(converter.getAsString(null, null, entry.getValue().getError()));
                        }
                        else
                        {
                            c.setError(null);
                        }

                        // The key must match the literal used in the assigned branch exactly. Only
                        // "smsec config profile" goes to the SmSec list; every other key, sse, ssw
                        // or anything else, lands in the container list.
                        if ("smsec config profile".equals(entry.getKey())) {
                            assignedAndroidSmSecProfiles.add(c);
                        }
                        else
                        {
                            assignedAndroidDalvavioContainerProfiles.add(c);
                        }
                    }
                }
            }
            else
            {
                // The cast assumes every androidProfile entry holds an AndroidProfile. Any other
                // type throws ClassCastException.
                AndroidProfile androidProfile = (AndroidProfile) assignedObject.getAssigned();

                // The three checks are independent, so one assigned profile can produce up to
                // three rows: SmSec, SSE and SSW. Each row is computed the same way, and only the
                // map key, label and target list differ.
                if (ManagedObjectUtils.containsSmsecConfiguration(androidProfile))
                {
                    // This can be null when the device has not reported this component yet. The
                    // state logic below treats that as "applying".
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("smsec config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_smsec") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SM Sec ist noch nicht gemanaged
                    if (!DeviceUtils.isSmsecAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SM Sec ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + androidProfileStateApplying);
                        }
                        else
                        {
                            // The server checksum is dereferenced, so an assigned profile must
                            // carry a non-null checksum. A null or different device checksum shows
                            // "update", and only an exact match shows "applied".
                            if (!androidProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + androidProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + androidProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    // An error is shown only when the device reported this component and its error
                    // is not NO_ERROR. A reported null error still goes through the converter.
                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedAndroidSmSecProfiles.add(c);
                }

                // SSE and SSW rows share the container list, so that table can mix both components
                // and removal rows.
                if (ManagedObjectUtils.containsDalvavioContainerSseConfig(androidProfile))
                {
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("sse config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_sse") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SSE ist noch nicht gemanaged
                    if (!DeviceUtils.isSseAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SSE ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + androidProfileStateApplying);
                        }
                        else
                        {
                            if (!androidProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + androidProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + androidProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedAndroidDalvavioContainerProfiles.add(c);
                }

                if (ManagedObjectUtils.containsDalvavioContainerSswConfig(androidProfile))
                {
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("ssw config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_sme") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SSW ist noch nicht gemanaged
                    if (!DeviceUtils.isSswAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SSW ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + androidProfileStateApplying);
                        }
                        else
                        {
                            if (!androidProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + androidProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + androidProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedAndroidDalvavioContainerProfiles.add(c);
                }
            }
        }
    }

    /**
     * iOS counterpart of refreshAssignedAndroidProfiles with the same null handling, but it has no
     * SmSec case. Every row, including removal rows for any key, goes into the single iOS
     * container list.
     */
    protected void refreshAssignedIosProfiles ()
    {
        if (device.getAssignedObjects() == null)
        {
            return;
        }

        assignedIosDalvavioContainerProfiles = new ArrayList<AssignedProfileContainer>();

        for (AssignedObject assignedObject : device.getAssignedObjects()) {

            if (!ManagedObjectType.iosProfile.equals(assignedObject.getManagedObjectType()))
            {
                continue;
            }

            // Profil ist nicht mehr zugeordnet
            if (assignedObject.getAssigned() == null)
            {
                // The active map must be non-null here as well. Entries without an active object
                // are skipped.
                for (Map.Entry<String, ActiveAssignedObject> entry : assignedObject.getActiveAssignedObjects().entrySet())
                {
                    if (entry.getValue() != null && entry.getValue().getActive() != null)
                    {
                        AssignedProfileContainer c = new AssignedProfileContainer();
                        ActiveAssignedComponentTypeToString tmp = new ActiveAssignedComponentTypeToString();
                        String tmpState = tmp.getAsString(null, null, entry.getKey()) + ": ";

                        c.setName(entry.getValue().getActive().getName());
                        c.setDescription(entry.getValue().getActive().getDescription());
                        c.setVersion(entry.getValue().getActive().getVersion());
                        c.setState(tmpState + iosProfileStateRemove);

                        // enum ActiveAssignedObjectError ---> String konversieren
                        ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                        if (!ActiveAssignedObjectError.NO_ERROR.equals(entry.getValue().getError()))
                        {
                            c.setError(converter.getAsString(null, null, entry.getValue().getError()));
                        }
                        else
                        {
                            c.setError(null);
                        }

                        this.assignedIosDalvavioContainerProfiles.add(c);
                    }
                }
            }
            else
            {
                // Assumes every iosProfile entry holds an IosProfile, otherwise
                // ClassCastException.
                IosProfile iosProfile = (IosProfile) assignedObject.getAssigned();

                if (ManagedObjectUtils.containsDalvavioContainerSseConfig(iosProfile))
                {
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("sse config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_sse") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SSE ist noch nicht gemanaged
                    if (!DeviceUtils.isSseAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SSE ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + iosProfileStateApplying);
                        }
                        else
                        {
                            // The iOS checksum must be non-null. A mismatch shows "update", a
                            // match shows "applied".
                            if (!iosProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + iosProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + iosProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedIosDalvavioContainerProfiles.add(c);
                }

                if (ManagedObjectUtils.containsDalvavioContainerSswConfig(iosProfile))
                {
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("ssw config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_sme") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SSW ist noch nicht gemanaged
                    if (!DeviceUtils.isSswAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SSW ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + iosProfileStateApplying);
                        }
                        else
                        {
                            if (!iosProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + iosProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + iosProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedIosDalvavioContainerProfiles.add(c);
                }
            }
        }
    }

    /**
     * Prepares edit state. For an existing device, the device field must already hold an object
     * with its id set, because the full device is reloaded by that id. Any load failure shows a
     * message, navigates back to the device list and returns, leaving the owner and group select
     * items unset.
     */
    private void initEditMode(boolean newDevice) {

        logger.debug("initEditMode()");

        if (!newDevice)
        {
            try {
                // Replaces the field with a fresh copy from the service, so later steps see
                // persisted data. The catch blocks read the id from the old object, which is still
                // in place when get throws.
                device = deviceService.get(device.getDeviceId());
            } catch (ObjectNotFoundException e) {
                logger.error("could not find device with id " + device.getDeviceId(), e);
                Utilities.addGlobalMessageToContext("could_not_find",
                        "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e2) {
                logger.error("could not find device with id " + device.getDeviceId() + " - database error", e2);
                Utilities.addGlobalMessageToContext("error_occurred",
                        "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } catch (ConcurrentModificationException e2) {
                logger.error("could not find device with id " + device.getDeviceId() + " - concurrency issue", e2);
                Utilities.addGlobalMessageToContext("error_occurred",
                        "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            }
        }

        // A device without a group leaves tmpDeviceGroupId at its previous value; it is not
        // cleared.
        if (device.getDeviceGroup() != null) {
            tmpDeviceGroupId = device.getDeviceGroup().getDeviceGroupId();
        }

        // The capacity of 2 matches the two fixed owner choices added below.
        this.deviceOwnerItems = new ArrayList<SelectItem>(2);

        this.deviceOwnerItems.add(new SelectItem(DeviceOwner.corporate, Utilities.getLocalizedMessage("inv_devices_deviceOwner_corporate")));
        this.deviceOwnerItems.add(new SelectItem(DeviceOwner.employee, Utilities.getLocalizedMessage("inv_devices_deviceOwner_employee")));

        final List<DeviceGroup> deviceGroups;

        try {

            // If loading fails, deviceGroupItems keeps its previous value and the method ends
            // after the owner items are already built.
            deviceGroups = deviceGroupService.listDeviceGroups();
        } catch (PersistenceOperationException e) {

            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
                    FacesMessage.SEVERITY_ERROR);

            logger.error("database error", e);
            return;
        } catch (ConcurrentModificationException e1) {

            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
                    FacesMessage.SEVERITY_ERROR);

            logger.error("concurrency error", e1);
            return;
        }

        // A null list also leaves deviceGroupItems unchanged. An empty list gives an empty
        // selection.
        if (deviceGroups != null) {

            this.deviceGroupItems = new ArrayList<SelectItem>(deviceGroups.size());

            for (DeviceGroup dg : deviceGroups) {
                // The item value is the group id (Long), matching tmpDeviceGroupId, and the label
                // is the group name.
                deviceGroupItems.add(new SelectItem(dg.getDeviceGroupId(), dg.getName()));
            }
        }


    }

    /**
     * Maps a Knox container state to a localized text. Null or empty input gives "". Otherwise the
     * key is built from the lowercased state, e.g. "ACTIVE" becomes
     * "inv_devices_knox_container_state_active". toLowerCase() uses the JVM default locale.
     */
    private String getKnoxContainerState(String knoxState) {
        String parsedKnoxContainerState = "";

        if (null != knoxState && !knoxState.isEmpty()) {

            String msgKey = "inv_devices_knox_container_state_" + knoxState.toLowerCase();
            parsedKnoxContainerState = Utilities.getLocalizedMessage(msgKey);
        }

        return parsedKnoxContainerState;
    }

    /**
     * Same scheme for the license state, e.g. "ACTIVE" becomes
     * "inv_devices_knox_license_state_active". Null or empty input gives "".
     */
    private String getKnoxLicenseState(String knoxState) {
        String parsedKnoxLicenseState = "";

        if (null != knoxState && !knoxState.isEmpty()) {

            String msgKey = "inv_devices_knox_license_state_" + knoxState.toLowerCase();
            parsedKnoxLicenseState = Utilities.getLocalizedMessage(msgKey);
        }

        return parsedKnoxLicenseState;
    }

    /**
     * The four refresh methods differ only in the status string passed to the service:
     * "installed", "container", "containerNonRemovable" and "system". Any exception is caught,
     * reported and logged, and the target list keeps its previous value.
     */
    public void refreshInstalledWinPhoneAndAndroidApps() {

        logger.debug("refreshInstalledWinPhoneAndAndroidApps()");

        try {
            this.installedAppsByUser = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
                    "installed");
        } catch (Exception ofe) {
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);

            // The device is concatenated into the log message, so its toString() output is what
            // appears in the log.
            logger.error("could not get list of installed apps for device " + device, ofe);
        }
    }

    public void refreshInstalledContainerAndroidApps() {

        logger.debug("refreshInstalledContainerAndroidApps()");

        try {
            this.installedContainerApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
                    "container");
        } catch (Exception ofe) {
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);

            logger.error("could not get list of container apps for device " + device, ofe);
        }
    }

    public void refreshInstalledContainerSystemAndroidApps() {

        logger.debug("refreshInstalledContainerSystemAndroidApps()");

        try {
            this.installedContainerSystemApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
                    "containerNonRemovable");
        } catch (Exception ofe) {
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);

            logger.error("could not get list of container system apps for device " + device, ofe);
        }
    }

    public void refreshInstalledSystemApps() {

        logger.debug("refreshInstalledSystemApps()");

        try {
            this.installedSystemApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
                    "system");
        } catch (Exception ofe) {
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);

            logger.error("could not get list of system apps for device " + device, ofe);
        }
    }
}
